/*
 * Checks, through the HTTP API, that datapoint searches are cached per query, that kept answers
 * can be listed and fetched by id, and which entries each invalidate call removes.
 */
package api

import org.junit.Assert._
import org.junit.Test
import play.api.libs.json._
import play.api.test.Helpers._

class CacheTest extends GeostreamsClient {

  /**
   * The cache listing's entries, each holding an id and the query it answers.
   */
  def entries: List[JsObject] = get("cache").as[List[JsObject]]

  @Test def keptQueryIsAnsweredFromCacheUntilInvalidated(): Unit = fresh {
    val id = stream("a", sensor("lake"))
    val first = datapoint(id, "2020-05-01T12:00:00Z", Json.obj("temp" -> 10))
    assertEquals(List(first), ids(s"datapoints?stream_id=$id"))
    // Added with invalidateCache=false, so the kept answer for the same search still lists only
    // the first datapoint.
    create("datapoints?invalidateCache=false", Json.obj("start_time" -> "2020-06-01T12:00:00Z",
      "geometry" -> point(1, 2), "properties" -> Json.obj("temp" -> 11), "stream_id" -> id))
    assertEquals(List(first), ids(s"datapoints?stream_id=$id"))
    // The default invalidation drops entries naming this stream, so the next search is recomputed,
    // finds all three datapoints and puts the latest start last.
    val third = datapoint(id, "2020-07-01T12:00:00Z", Json.obj("temp" -> 12))
    assertEquals(3, ids(s"datapoints?stream_id=$id").size)
    assertEquals(third, ids(s"datapoints?stream_id=$id").last)
  }

  @Test def listAndFetchKeptAnswers(): Unit = fresh {
    datapoint(stream("a", sensor("lake")), "2020-05-01T12:00:00Z", Json.obj("temp" -> 10))
    val csv = contentAsString(send("GET", "datapoints/averages?format=csv&sources=x&sources=y"))
    val json = get("datapoints?semi=first")
    // The listing keeps insertion order, and the averages query was kept first.
    val Seq(averages, plain) = entries
    // Absent options are stored as null and lists as arrays, in the parameter order that
    // searchDatapoints fixes.
    assertEquals(Json.obj("operator" -> "averages", "since" -> JsNull, "until" -> JsNull, "geocode" -> JsNull,
      "stream_id" -> JsNull, "sensor_id" -> JsNull, "sources" -> Json.arr("x", "y"), "attributes" -> Json.arr(),
      "format" -> "csv", "semi" -> JsNull), averages \ "query")
    val fetched = send("GET", "cache/" + (averages \ "id").as[String])
    // Fetching by id replays both the body and the content type exactly.
    assertEquals((csv, Some("text/csv")), (contentAsString(fetched), contentType(fetched)))
    assertEquals(json, get("cache/" + (plain \ "id").as[String]))
    assertEquals(NOT_FOUND, status(send("GET", "cache/nope")))
    send("DELETE", "dropall")
    assertEquals(Nil, entries)
  }

  @Test def invalidateBySensorByStreamOrAll(): Unit = fresh {
    // Keeps four queries: one naming sensor 1, two naming streams 1 and 2, and one naming neither.
    for (query <- Seq("sensor_id=1", "stream_id=1", "stream_id=2", "since=2020-01-01")) get("datapoints?" + query)
    def queries = entries.map(e => Seq("sensor_id", "stream_id").map(k => (e \ "query" \ k).asOpt[String]))
    // Removes the stream_id=1 entry and the since entry, which names neither id.
    assertEquals(Json.obj("removed" -> 2), get("cache/invalidate?stream_id=1"))
    assertEquals(List(Seq(Some("1"), None), Seq(None, Some("2"))), queries)
    // The stream_id=2 entry names a stream, so an invalidate naming only a sensor leaves it in
    // place.
    assertEquals(Json.obj("removed" -> 1), get("cache/invalidate?sensor_id=1"))
    assertEquals(Json.obj("removed" -> 1), get("cache/invalidate"))
    assertEquals(Nil, entries)
  }
}
