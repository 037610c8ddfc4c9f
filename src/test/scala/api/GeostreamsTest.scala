/*
 * JUnit tests of the geostreams API, each run inside fresh so it starts from an empty store. They
 * check JSON shapes, searches, property merging, cascading deletes, statistics refresh, error
 * statuses and the application.context route prefix.
 */
package api

import org.junit.Assert._
import org.junit.Test
import play.api.libs.json._
import play.api.test.Helpers._
import play.api.test.{FakeApplication, FakeRequest}

class GeostreamsTest extends GeostreamsClient {

  @Test def createAndGetSensor(): Unit = fresh {
    val id = sensor("lake")
    assertEquals(Json.obj("id" -> id, "name" -> "lake", "type" -> "Feature", "geometry" -> point(-88.2, 40.1),
      "properties" -> Json.obj("owner" -> "lab"), "min_start_time" -> JsNull, "max_end_time" -> JsNull,
      "parameters" -> Json.arr()), get(s"sensors/$id"))
  }

  @Test def searchSensorsByNameAndGeocode(): Unit = fresh {
    val lake = sensor("lake", -88.2, 40.1)
    sensor("river", -90.5, 38.6)
    assertEquals(List(lake), ids("sensors?sensor_name=lake"))
    // The six geocode numbers give three corners: the lake sensor at (-88.2, 40.1) falls inside
    // and the river sensor at (-90.5, 38.6) does not. The next line shows that geocode and
    // sensor_name filters combine, so the result is empty.
    assertEquals(List(lake), ids("sensors?geocode=39,-90,42,-90,40,-85"))
    assertEquals(Nil, ids("sensors?geocode=39,-90,42,-90,40,-85&sensor_name=river"))
  }

  @Test def updateSensorMetadataMergesProperties(): Unit = fresh {
    val id = sensor("lake")
    // The PUT body is merged into the existing properties rather than replacing them:
    // {"owner":"lab"} plus {"depth":3} gives both keys.
    val updated = contentAsJson(send("PUT", s"sensors/$id", Json.obj("depth" -> 3)))
    assertEquals(Json.obj("owner" -> "lab", "depth" -> 3), updated \ "properties")
    assertEquals(updated, get(s"sensors/$id"))
  }

  @Test def deleteSensorRemovesItsStreamsAndDatapoints(): Unit = fresh {
    val kept = stream("other", sensor("river"))
    val id = sensor("lake")
    datapoint(stream("lake-1", id), "2020-05-01T12:00:00Z", Json.obj("temp" -> 10))
    datapoint(kept, "2020-05-01T12:00:00Z", Json.obj("temp" -> 10))
    assertEquals(OK, status(send("DELETE", s"sensors/$id")))
    // The lake sensor's stream and datapoint go with it. The river sensor, its stream "other" and
    // that stream's datapoint remain, giving 1, 1, 1.
    assertEquals(Json.obj("sensors" -> 1, "streams" -> 1, "datapoints" -> 1), get("counts"))
  }

  @Test def getSensorStreams(): Unit = fresh {
    val id = sensor("lake")
    val own = stream("a", id)
    stream("b", sensor("river"))
    assertEquals(List(own), ids(s"sensors/$id/streams"))
  }

  @Test def createAndGetStream(): Unit = fresh {
    val sensorId = sensor("lake")
    val id = stream("lake-1", sensorId)
    assertEquals(Json.obj("id" -> id, "name" -> "lake-1", "sensor_id" -> sensorId, "type" -> "Feature",
      "geometry" -> point(-88.2, 40.1), "properties" -> Json.obj(), "start_time" -> JsNull, "end_time" -> JsNull,
      "parameters" -> Json.arr()), get(s"streams/$id"))
  }

  @Test def searchStreamsByNameAndGeocode(): Unit = fresh {
    val id = sensor("lake")
    val a = stream("a", id, -88.2, 40.1)
    val b = stream("b", id, -90.5, 38.6)
    assertEquals(List(b), ids("streams?stream_name=b"))
    assertEquals(List(a), ids("streams?geocode=39,-90,42,-90,40,-85"))
  }

  @Test def patchStreamMetadataMergesProperties(): Unit = fresh {
    val id = stream("a", sensor("lake"))
    send("PUT", s"streams/$id", Json.obj("unit" -> "C"))
    assertEquals(Json.obj("unit" -> "C"), get(s"streams/$id") \ "properties")
  }

  @Test def deleteStreamRemovesItsDatapoints(): Unit = fresh {
    val id = stream("a", sensor("lake"))
    datapoint(id, "2020-05-01T12:00:00Z", Json.obj("temp" -> 10))
    assertEquals(OK, status(send("DELETE", s"streams/$id")))
    assertEquals(Json.obj("sensors" -> 1, "streams" -> 0, "datapoints" -> 0), get("counts"))
  }

  @Test def addGetAndDeleteDatapoint(): Unit = fresh {
    val streamId = stream("a", sensor("lake"))
    // The -05:00 offset is normalised: 07:00-05:00 comes back as 12:00:00.000Z. With no end_time
    // sent, end_time equals start_time.
    val id = datapoint(streamId, "2020-05-01T07:00:00-05:00", Json.obj("temp" -> 10))
    val dp = get(s"datapoints/$id")
    assertEquals(JsString("2020-05-01T12:00:00.000Z"), dp \ "start_time")
    assertEquals(dp \ "start_time", dp \ "end_time")
    assertEquals(JsString(streamId), dp \ "stream_id")
    assertEquals(OK, status(send("DELETE", s"datapoints/$id")))
    assertEquals(NOT_FOUND, status(send("GET", s"datapoints/$id")))
  }

  /**
   * Statistics are stored values, not computed on read. Stream a's start_time and the sensor's
   * min_start_time stay null until their update routes run.
   */
  @Test def statisticsChangeOnlyWhenUpdated(): Unit = fresh {
    val sensorId = sensor("lake")
    val a = stream("a", sensorId)
    datapoint(a, "2020-05-01T12:00:00Z", Json.obj("temp" -> 10))
    create("datapoints", Json.obj("start_time" -> "2021-01-01T00:00:00Z", "end_time" -> "2021-02-01T00:00:00Z",
      "geometry" -> point(1, 2), "properties" -> Json.obj("ph" -> 7), "stream_id" -> stream("b", sensorId)))
    assertEquals(JsNull, get(s"streams/$a") \ "start_time")
    // Updating only stream a returns its new end_time, which is the single datapoint's time.
    assertEquals(JsString("2020-05-01T12:00:00.000Z"), get(s"streams/$a/update") \ "end_time")
    assertEquals(JsNull, get(s"sensors/$sensorId/stats") \ "min_start_time")
    val expected = Json.obj("min_start_time" -> "2020-05-01T12:00:00.000Z",
      "max_end_time" -> "2021-02-01T00:00:00.000Z", "parameters" -> Json.arr("ph", "temp"))
    // A sensor update combines its streams: the minimum start comes from stream a (2020-05-01),
    // the maximum end from stream b's end_time (2021-02-01), and the parameters are the property
    // keys of both, ph and temp.
    assertEquals(expected \ "parameters", get(s"sensors/$sensorId/update") \ "parameters")
    assertEquals(expected, get(s"sensors/$sensorId/stats"))
  }

  @Test def updateAllStatisticsFromEitherRoute(): Unit = fresh {
    val id = stream("a", sensor("lake"))
    stream("b", sensor("river"))
    datapoint(id, "2020-05-01T12:00:00Z", Json.obj("temp" -> 10))
    // Both update-all routes refresh every sensor and stream and report how many they updated: two
    // of each here.
    assertEquals(Json.obj("sensors" -> 2, "streams" -> 2), get("sensors/update"))
    assertEquals(Json.obj("sensors" -> 2, "streams" -> 2), get("streams/update"))
    assertEquals(Json.arr("temp"), get(s"streams/$id") \ "parameters")
  }

  @Test def configCountsAndDeleteAll(): Unit = fresh {
    assertEquals(JsString("Geostreams API"), get("config") \ "title")
    datapoint(stream("a", sensor("lake")), "2020-05-01T12:00:00Z", Json.obj("temp" -> 10))
    val all = Json.obj("sensors" -> 1, "streams" -> 1, "datapoints" -> 1)
    assertEquals(all, get("counts"))
    assertEquals(all, contentAsJson(send("DELETE", "dropall")))
    assertEquals(Json.obj("sensors" -> 0, "streams" -> 0, "datapoints" -> 0), get("counts"))
  }

  @Test def errorsAnswer404And400WithStatus(): Unit = fresh {
    val id = stream("a", sensor("lake"))
    // This local datapoint shadows the client's version and only builds a body without posting, so
    // invalid times and stream ids can be sent.
    def datapoint(time: String, stream: String) =
      Json.obj("start_time" -> time, "geometry" -> point(1, 2), "properties" -> Json.obj(), "stream_id" -> stream)
    // Each entry pairs a request with its expected status. There are unknown ids, a missing name,
    // a Point without coordinates, a sensor or stream id that does not exist, an unparseable time,
    // a three-number geocode and a non-numeric geocode.
    val requests = Seq(("GET", "sensors/99", JsNull, NOT_FOUND), ("DELETE", "streams/99", JsNull, NOT_FOUND),
      ("POST", "sensors", Json.obj("geometry" -> point(1, 2)), BAD_REQUEST),
      ("POST", "sensors", Json.obj("name" -> "x", "geometry" -> Json.obj("type" -> "Point")), BAD_REQUEST),
      ("POST", "streams", Json.obj("name" -> "x", "sensor_id" -> "99", "geometry" -> point(1, 2)), BAD_REQUEST),
      ("POST", "datapoints", datapoint("2020-01-01", "99"), BAD_REQUEST),
      ("POST", "datapoints", datapoint("May 1st", id), BAD_REQUEST),
      ("GET", "sensors?geocode=40,-89,41", JsNull, BAD_REQUEST), ("GET", "streams?geocode=a,b,c,d,e,f", JsNull, BAD_REQUEST))
    for ((method, path, body, code) <- requests) {
      val result = send(method, path, body)
      assertEquals(path + body, code, status(result))
      // Every error body, 404 or 400, must carry a string status field.
      assertTrue((contentAsJson(result) \ "status").asOpt[String].isDefined)
    }
    // send can only attach JSON, so a text body that is not valid JSON is routed directly to check
    // that it also yields 400.
    val malformed = route(FakeRequest("POST", "/api/geostreams/sensors").withTextBody("{nope")).get
    assertEquals(BAD_REQUEST, status(malformed))
  }

  /**
   * This runs without fresh because it needs its own configuration, and it writes no data.
   */
  @Test def applicationContextMovesTheRoutes(): Unit =
    running(FakeApplication(additionalConfiguration = Map("application.context" -> "/geo"))) {
      assertEquals(OK, status(route(FakeRequest("GET", "/geo/api/geostreams/counts")).get))
      // Once the context is set, the unprefixed path matches no route at all.
      assertEquals(None, route(FakeRequest("GET", "/api/geostreams/counts")))
      // The JavaScript reverse router must build URLs with the /geo/ prefix too, so client-side
      // calls follow the moved routes.
      val script = play.api.Routes.javascriptRouter("jsRoutes", None, "localhost",
        new api.javascript.ReverseGeostreams().getSensor).body
      assertTrue(script, script.contains("url:\"/geo/\" + \"api/geostreams/sensors/\""))
    }
}
