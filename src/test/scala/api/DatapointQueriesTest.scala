/*
 * Exercises datapoint listing, averages, trends, CSV output, binning and parameter validation
 * against one fixture built by twoSensors. The datapoints are created out of start order, so the
 * tests can tell sorting apart from insertion. The lake stream carries depths, two sources and a
 * note with a comma and quotes, while the river's two readings share one point a year apart.
 */
package api

import org.junit.Assert._
import org.junit.Test
import play.api.libs.json._
import play.api.test.Helpers._

class DatapointQueriesTest extends GeostreamsClient {

  /**
   * Set by twoSensors to the lake sensor's id and the river stream's id.
   */
  var (lake, river) = ("", "")

  /** Sensor lake has two datapoints in 2020 at depths 1 and 6; the river's stream one each in 2021 and 2022. */
  def twoSensors(): Seq[String] = {
    lake = sensor("lake")
    // Lake is created first, so with increasing ids it sorts before the river sensor in per-sensor
    // answers.
    river = stream("r", sensor("river", -90.5, 38.6))
    val lakeStream = stream("l", lake)
    // Returned in creation order, not start order.
    Seq(datapoint(river, "2022-01-01T00:00:00Z", Json.obj("temp" -> 7), point(-90.5, 38.6)),
      datapoint(lakeStream, "2020-09-01T00:00:00Z", Json.obj("temp" -> 20, "ph" -> 7, "source" -> "b", "note" -> "a, \"b\""),
        point(-88.2, 40.1, 6)),
      datapoint(river, "2021-01-01T00:00:00Z", Json.obj("temp" -> 5), point(-90.5, 38.6)),
      datapoint(lakeStream, "2020-03-01T00:00:00Z", Json.obj("temp" -> 10, "source" -> "a"), point(-88.2, 40.1, 1)))
  }

  @Test def searchOrdersByStartTime(): Unit = fresh {
    val Seq(d2022, dSep, d2021, dMar) = twoSensors()
    assertEquals(List(dMar, dSep, d2021, d2022), ids("datapoints"))
  }

  @Test def averagesPerSensor(): Unit = fresh {
    twoSensors()
    val riverSensor = (get(s"streams/$river") \ "sensor_id").as[String]
    // Lake temp averages (10+20)/2 = 15, and its ph comes from one reading; river temp averages
    // (7+5)/2 = 6.
    assertEquals(Json.arr(Json.obj("sensor_id" -> lake, "count" -> 2, "averages" -> Json.obj("ph" -> 7, "temp" -> 15)),
      Json.obj("sensor_id" -> riverSensor, "count" -> 2, "averages" -> Json.obj("temp" -> 6))), get("datapoints/averages"))
  }

  @Test def trendsPerSensorInUnitsPerYear(): Unit = fresh {
    twoSensors()
    val trends = get("datapoints/trends").as[List[JsObject]].map(t => (t \ "trends").as[Map[String, Double]])
    // ph has a single time, and source and note are strings, so only temp has a trend.
    assertEquals(Set("temp"), trends.head.keySet)
    // March 1 to September 1, 2020 is 184 days, with a 10 degree rise.
    assertEquals(10 / (184 / 365.25), trends.head("temp"), 1e-9)
    // 2021 has 365 days, with a 2 degree rise.
    assertEquals(2 / (365 / 365.25), trends(1)("temp"), 1e-9)
  }

  @Test def csvHeaderAndQuotedFields(): Unit = fresh {
    val Seq(_, dSep, _, dMar) = twoSensors()
    val result = send("GET", s"datapoints?format=csv&sensor_id=$lake")
    val stream = (get(s"datapoints/$dSep") \ "stream_id").as[String]
    assertEquals(Some("text/csv"), contentType(result))
    // Attribute columns are sorted as note, ph, source, temp. The March reading leaves note and ph
    // empty, and the note is quoted with its quotes doubled.
    assertEquals(List("id,start_time,end_time,stream_id,sensor_id,longitude,latitude,depth,note,ph,source,temp",
      s"$dMar,2020-03-01T00:00:00.000Z,2020-03-01T00:00:00.000Z,$stream,$lake,-88.2,40.1,1.0,,,a,10",
      s"$dSep,2020-09-01T00:00:00.000Z,2020-09-01T00:00:00.000Z,$stream,$lake,-88.2,40.1,6.0," + "\"a, \"\"b\"\"\",7,b,20"),
      contentAsString(result).split("\n").toList)
    // Averages are doubles, hence 7.0 and 15.0.
    assertEquals(s"sensor_id,ph,temp\n$lake,7.0,15.0\n", contentAsString(send("GET", s"datapoints/averages?format=csv&sensor_id=$lake")))
  }

  @Test def binByPeriodAndDepth(): Unit = fresh {
    val Seq(d2022, dSep, d2021, dMar) = twoSensors()
    val bins = get("datapoints/bin/year/5?raw=true").as[List[JsObject]]
    // With width 5, the lake depths 1 and 6 split into bins 0 and 5, and the river points have no
    // depth, so they fall into bin 0.
    assertEquals(List(("2020", 0.0, 1), ("2020", 5.0, 1), ("2021", 0.0, 1), ("2022", 0.0, 1)),
      bins.map(b => ((b \ "time").as[String], (b \ "depth").as[Double], (b \ "count").as[Int])))
    assertEquals(Json.obj("ph" -> 7, "temp" -> 20), bins(1) \ "averages")
    assertEquals(List(dSep), (bins(1) \ "datapoints").as[List[JsObject]].map(d => (d \ "id").as[String]))
    // Without raw, each bin carries only its label, depth, count and averages.
    assertEquals(List("2021-01", "2022-01"), get(s"datapoints/bin/month/100?stream_id=$river").as[List[JsObject]].map { b =>
      assertEquals(Set("time", "depth", "count", "averages"), b.keys)
      (b \ "time").as[String]
    })
  }

  @Test def eachFilterDropsWhatItShould(): Unit = fresh {
    val Seq(d2022, dSep, d2021, dMar) = twoSensors()
    // The inclusive bounds keep the September 2020 and January 2021 readings.
    assertEquals(List(dSep, d2021), ids("datapoints?since=2020-06-01&until=2021-06-01"))
    // The triangle contains the lake point at lat 40.1, lon -88.2 but not the river's at lat 38.6.
    assertEquals(List(dMar, dSep), ids("datapoints?geocode=39,-90,42,-90,40,-85"))
    assertEquals(List(d2021, d2022), ids(s"datapoints?stream_id=$river"))
    assertEquals(List(dMar, dSep), ids(s"datapoints?sensor_id=$lake"))
    assertEquals(List(dMar), ids("datapoints?sources=a&sources=c"))
    // Only the September reading has ph, and its properties are trimmed to it.
    assertEquals(Json.arr(Json.obj("ph" -> 7)), Json.toJson(get("datapoints?attributes=ph").as[List[JsObject]].map(_ \ "properties")))
    assertEquals(List(dMar), ids(s"datapoints?semi=first&sensor_id=$lake"))
    assertEquals(List(dSep), ids(s"datapoints?semi=second&sensor_id=$lake"))
  }

  @Test def badParametersAnswer400(): Unit = fresh {
    twoSensors()
    // Each path trips one check: semi, format, time unit, depth, since and geocode.
    for (path <- Seq("datapoints?semi=third", "datapoints/trends?format=xml", "datapoints/bin/week/5",
      "datapoints/bin/year/0", "datapoints?since=yesterday", "datapoints/averages?geocode=1,2,3")) {
      val result = send("GET", path)
      assertEquals(path, BAD_REQUEST, status(result))
      assertTrue(path, (contentAsJson(result) \ "status").asOpt[String].isDefined)
    }
  }
}
