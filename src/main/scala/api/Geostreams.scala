/*
 * Turns HTTP requests into calls on GeostreamsStore and turns the results into JSON or CSV
 * responses. Request bodies are read as text and parsed here, and field pulls typed values out of
 * them. checked turns any IllegalArgumentException raised through the store's bad into a 400 with
 * the message, whether it came from parsing, a missing field or a rejected query parameter.
 * Lookups that return an Option become either 200 with the JSON or 404, and deletions that return
 * a Boolean become either {"status":"OK"} or 404.
 */
package api

import com.typesafe.config.ConfigRenderOptions
import play.api.Play
import play.api.libs.json._
import play.api.mvc._
import services.GeostreamsStore
import services.GeostreamsStore._
import scala.util.Try

/**
 * The Geostreams API: sensors, their streams and the streams' datapoints, kept in GeostreamsStore.
 * An unknown id answers 404 and a body or parameter that does not parse answers 400, both with
 * {"status": "<what is wrong>"}.
 */
object Geostreams extends Controller {

  private def notFound(kind: String, id: String) = NotFound(Json.obj("status" -> s"$kind not found: $id"))

  /**
   * The Option from the store decides the answer: Some(v) gives 200 with answer(v), and None gives
   * 404 naming the kind and the id.
   */
  private def found[T](kind: String, id: String, value: Option[T])(answer: T => JsValue) =
    value.fold(notFound(kind, id))(v => Ok(answer(v)))

  private def deleted(kind: String, id: String, removed: Boolean) =
    if (removed) Ok(Json.obj("status" -> "OK")) else notFound(kind, id)

  /**
   * result is by-name, so an exception thrown while building it is raised inside the try and
   * becomes a 400 with its message; other exceptions pass through.
   */
  private def checked(result: => Result): Result =
    try result catch { case e: IllegalArgumentException => BadRequest(Json.obj("status" -> e.getMessage)) }

  /**
   * tolerantText accepts the body whatever its Content-Type. A body that Json.parse rejects
   * becomes a 400 "expected a JSON body", because the parse runs inside checked.
   */
  private def withJson(answer: JsValue => Result) = Action(parse.tolerantText) { request =>
    checked(answer(Try(Json.parse(request.body)).getOrElse(bad("expected a JSON body"))))
  }

  /**
   * Fails through bad when the field is absent or not of type T, so a numeric "name", for example,
   * gives a 400 "missing or invalid name".
   */
  private def field[T: Reads](body: JsValue, name: String): T =
    (body \ name).asOpt[T].getOrElse(bad(s"missing or invalid $name"))

  /**
   * Requires an object geometry whose coordinates yield a position, so {"coordinates": []} is
   * rejected with a 400.
   */
  private def geometry(body: JsValue) = {
    val geometry = field[JsObject](body, "geometry")
    if (position(geometry).isEmpty) bad("geometry has no coordinates")
    geometry
  }

  /**
   * The whole body becomes the properties merged into the feature, so it must be a JSON object.
   */
  private def metadata(body: JsValue) = body.asOpt[JsObject].getOrElse(bad("expected a JSON object"))

  /**
   * Optional on create: missing or non-object properties become {}.
   */
  private def properties(body: JsValue) = (body \ "properties").asOpt[JsObject].getOrElse(Json.obj())

  private def countsJson(counts: (Int, Int, Int)) =
    Json.obj("sensors" -> counts._1, "streams" -> counts._2, "datapoints" -> counts._3)

  def createSensor() = withJson { body =>
    Ok(Json.obj("id" -> GeostreamsStore.createSensor(field[String](body, "name"), geometry(body), properties(body))))
  }

  def getSensor(id: String) = Action(found("sensor", id, sensor(id))(json))

  def searchSensors(geocode: Option[String], sensor_name: Option[String]) =
    Action(checked(Ok(Json.toJson(GeostreamsStore.searchSensors(geocode, sensor_name).map(json)))))

  def updateSensorMetadata(id: String) = withJson { body =>
    found("sensor", id, GeostreamsStore.updateSensorMetadata(id, metadata(body)))(json)
  }

  def deleteSensor(id: String) = Action(deleted("sensor", id, GeostreamsStore.deleteSensor(id)))

  def getSensorStreams(id: String) = Action(found("sensor", id, sensorStreams(id))(s => Json.toJson(s.map(json))))

  def getSensorStatistics(id: String) = Action {
    // Removing the descriptive fields from the sensor JSON leaves min_start_time, max_end_time and
    // parameters, as last computed by an update call.
    found("sensor", id, sensor(id))(s => json(s) - "id" - "name" - "type" - "geometry" - "properties")
  }

  def createStream() = withJson { body =>
    Ok(Json.obj("id" -> GeostreamsStore.createStream(field[String](body, "name"), field[String](body, "sensor_id"),
      geometry(body), properties(body))))
  }

  def getStream(id: String) = Action(found("stream", id, stream(id))(json))

  def searchStreams(geocode: Option[String], stream_name: Option[String]) =
    Action(checked(Ok(Json.toJson(GeostreamsStore.searchStreams(geocode, stream_name).map(json)))))

  def patchStreamMetadata(id: String) = withJson { body =>
    found("stream", id, GeostreamsStore.patchStreamMetadata(id, metadata(body)))(json)
  }

  def deleteStream(id: String) = Action(deleted("stream", id, GeostreamsStore.deleteStream(id)))

  def updateStatisticsStream(id: String) = Action(found("stream", id, GeostreamsStore.updateStatisticsStream(id))(json))

  def updateStatisticsSensor(id: String) = Action(found("sensor", id, GeostreamsStore.updateStatisticsSensor(id))(json))

  def updateStatisticsStreamSensor() = Action {
    val (sensors, streams) = GeostreamsStore.updateStatisticsStreamSensor()
    Ok(Json.obj("sensors" -> sensors, "streams" -> streams))
  }

  def addDatapoint(invalidateCache: Boolean) = withJson { body =>
    // time fails through bad on an unparsable value, which withJson's checked answers with a 400.
    val start = time(field[String](body, "start_time"))
    // end_time defaults to start, so a datapoint without it spans a single instant.
    val end = (body \ "end_time").asOpt[String].fold(start)(time)
    // Unlike sensors and streams, datapoints require properties, and stream_id must name an
    // existing stream or the answer is a 400.
    Ok(Json.obj("id" -> GeostreamsStore.addDatapoint(start, end, geometry(body), field[JsObject](body, "properties"),
      field[String](body, "stream_id"), invalidateCache)))
  }

  def getDatapoint(id: String) = Action(found("datapoint", id, datapoint(id))(json))

  def deleteDatapoint(id: String) = Action(deleted("datapoint", id, GeostreamsStore.deleteDatapoint(id)))

  def searchDatapoints(operator: String, since: Option[String], until: Option[String], geocode: Option[String],
                       stream_id: Option[String], sensor_id: Option[String], sources: List[String],
                       attributes: List[String], format: String, semi: Option[String]) = Action(checked {
    // The store returns the body already serialized, with a content type of JSON or CSV depending
    // on format, and it may come from the cache.
    val (body, contentType) = GeostreamsStore.searchDatapoints(operator, since, until, geocode, stream_id, sensor_id,
      sources, attributes, format, semi)
    Ok(body).as(contentType)
  })

  def binDatapoints(time: String, depth: Double, raw: Boolean, since: Option[String], until: Option[String],
                    geocode: Option[String], stream_id: Option[String], sensor_id: Option[String],
                    sources: List[String], attributes: List[String]) =
    // checked turns a bad time unit, a non-positive depth, a bad geocode or a bad time into a 400.
    Action(checked(Ok(GeostreamsStore.binDatapoints(time, depth, raw, since, until, geocode, stream_id, sensor_id,
      sources, attributes))))

  def cacheListAction() = Action(Ok(cacheList))

  def cacheFetchAction(id: String) = Action {
    // Answers the kept body with the content type it was stored with, or 404 for an unknown id.
    cached(id).fold(notFound("cache entry", id)) { case (body, contentType) => Ok(body).as(contentType) }
  }

  def cacheInvalidateAction(sensor_id: Option[String], stream_id: Option[String]) =
    // removed counts the cache entries dropped; with neither parameter, every entry goes.
    Action(Ok(Json.obj("removed" -> invalidate(sensor_id, stream_id))))

  def getConfig() = Action {
    // Renders the geostream configuration subtree as compact JSON and parses it back, so the
    // response is that subtree as a JSON object.
    Ok(Json.parse(Play.current.configuration.underlying.getObject("geostream").render(ConfigRenderOptions.concise)))
  }

  def counts() = Action(Ok(countsJson(GeostreamsStore.counts)))

  /**
   * The counts are taken before clearing, so they tell how much was removed.
   */
  def deleteAll() = Action(Ok(countsJson(GeostreamsStore.deleteAll())))
}
