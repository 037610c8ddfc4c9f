/*
 * Drives the geostreams HTTP API in-process for tests: each request is built under
 * /api/geostreams/, routed through the running application and awaited. The sensor, stream and
 * datapoint builders POST JSON and return the new id, so tests chain them: a stream needs a sensor
 * id and a datapoint needs a stream id.
 */
package api

import play.api.libs.json._
import play.api.mvc.Result
import play.api.test.Helpers._
import play.api.test.{FakeApplication, FakeRequest}
import scala.concurrent.duration._
import scala.concurrent.{Await, Future}

/** Sends requests through Routes in a running FakeApplication, starting from an empty store. */
trait GeostreamsClient {

  def fresh[T](block: => T): T = running(FakeApplication()) {
    send("DELETE", "dropall")
    block
  }

  def send(method: String, path: String, body: JsValue = JsNull): Future[Result] = {
    val request = FakeRequest(method, "/api/geostreams/" + path)
    // route returns None when no route matches the path, so .get throws. A JsNull body means the
    // request carries no JSON body at all.
    val result = (if (body == JsNull) route(request) else route(request.withJsonBody(body))).get
    // Returns the already completed Future, so status and contentAsJson can read it without
    // waiting again.
    Await.ready(result, 10.seconds)
  }

  def get(path: String): JsValue = contentAsJson(send("GET", path))

  def ids(path: String): List[String] = get(path).as[List[JsObject]].map(o => (o \ "id").as[String])

  def create(path: String, body: JsValue): String = (contentAsJson(send("POST", path, body)) \ "id").as[String]

  def point(lon: Double, lat: Double, depth: Double = 0): JsObject =
    Json.obj("type" -> "Point", "coordinates" -> Json.arr(lon, lat, depth))

  def sensor(name: String, lon: Double = -88.2, lat: Double = 40.1): String =
    create("sensors", Json.obj("name" -> name, "geometry" -> point(lon, lat), "properties" -> Json.obj("owner" -> "lab")))

  def stream(name: String, sensorId: String, lon: Double = -88.2, lat: Double = 40.1): String =
    create("streams", Json.obj("name" -> name, "sensor_id" -> sensorId, "geometry" -> point(lon, lat)))

  def datapoint(streamId: String, start: String, properties: JsObject, geometry: JsObject = point(-88.2, 40.1)): String =
    create("datapoints", Json.obj("start_time" -> start, "geometry" -> geometry, "properties" -> properties,
      "stream_id" -> streamId))
}
