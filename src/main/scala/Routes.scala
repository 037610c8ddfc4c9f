/*
 * Maps requests under the prefix plus "api/geostreams/" to the handlers of
 * api.ref.ReverseGeostreams calls. build turns each table entry into a function that matches verb
 * and path, binds the path and query parameters through RouteParams and yields Some(handler). It
 * then folds the table into one partial function that tries the entries in table order, and the
 * first match wins. The result is kept in _routes and rebuilt by setPrefix, because the prefix is
 * fixed into every pattern at build time. Query parameters that are left out fall back to the
 * defaults given at each binding, such as None for optional filters, Nil for lists and "json" for
 * format.
 */
import play.api.mvc.{Handler, RequestHeader}
import play.core.{DynamicPart, PathPart, PathPattern, StaticPart}
import play.core.Router
import play.core.Router.{Route, RouteParams}
import scala.language.implicitConversions

/**
 * The router Play loads by name. Routes are tried in order; each binds its parameters with Play's
 * binders and answers with the handler of the matching api.ref.ReverseGeostreams call.
 */
object Routes extends Router.Routes {

  private var _prefix = "/"
  private val geostreams = new api.ref.ReverseGeostreams

  def setPrefix(prefix: String): Unit = {
    _prefix = prefix
    // The base path is captured when the table is built, so a new prefix takes effect only after
    // this rebuild.
    _routes = build
  }

  def prefix: String = _prefix

  /**
   * Adds a slash only when the prefix lacks one: prefix "/" gives base "/api/geostreams/", and
   * prefix "/app" gives "/app/api/geostreams/".
   */
  def defaultPrefix: String = if (prefix.endsWith("/")) "" else "/"

  def documentation: Seq[(String, String, String)] = Nil

  /**
   * With the default Some(None), a missing parameter binds as None instead of failing the route.
   */
  private def opt(params: RouteParams, key: String) = params.fromQuery[Option[String]](key, Some(None))

  /**
   * A repeated parameter such as sources=x&sources=y binds as List("x", "y"), and a missing one
   * binds as Nil.
   */
  private def list(params: RouteParams, key: String) = params.fromQuery[List[String]](key, Some(Nil))

  /**
   * Shared by the three datapoint search routes, which differ only in operator: "" lists
   * datapoints, while "averages" and "trends" summarize per sensor. The arguments are positional,
   * so their order must match searchDatapoints.
   */
  private def search(params: RouteParams, operator: String) =
    call(opt(params, "since"), opt(params, "until"), opt(params, "geocode"), opt(params, "stream_id"),
      opt(params, "sensor_id"), list(params, "sources"), list(params, "attributes"),
      params.fromQuery[String]("format", Some("json")), params.fromQuery[Option[String]]("semi")) {
      geostreams.searchDatapoints(operator, _, _, _, _, _, _, _, _, _).handler
    }

  def routes: PartialFunction[RequestHeader, Handler] = _routes

  /**
   * Declared after _prefix because build reads prefix while this initializer runs; placed earlier,
   * defaultPrefix would call endsWith on a null _prefix.
   */
  private var _routes = build

  private def build = {
    val base = StaticPart(prefix + defaultPrefix + "api/geostreams/")
    implicit def static(path: String): PathPart = StaticPart(path)
    // Each entry is a function from request to Option[Handler]. The pattern is base followed by
    // parts, and handle runs only when both verb and path match, receiving the bound parameters.
    def at(verb: String, parts: PathPart*)(handle: RouteParams => Handler) = {
      val route = Route(verb, PathPattern(base +: parts))
      (request: RequestHeader) => route.unapply(request).map(handle)
    }
    def id(params: RouteParams) = params.fromPath[String]("id")
    // Matches one path segment, meaning anything up to the next slash.
    def segment(name: String) = DynamicPart(name, "[^/]+", true)
    val idPart = segment("id")
    // Order matters here. Fixed paths such as datapoints/averages, datapoints/trends,
    // sensors/update, streams/update and cache/invalidate come before the id route with the same
    // start, because segment("id") would otherwise capture "averages", "update" or "invalidate" as
    // an id.
    val table = Seq(
      at("POST", "datapoints")(p => call(p.fromQuery[Boolean]("invalidateCache", Some(true)))(geostreams.addDatapoint(_).handler)),
      at("GET", "datapoints/averages")(search(_, "averages")),
      at("GET", "datapoints/trends")(search(_, "trends")),
      at("GET", "datapoints/bin/", segment("time"), "/", segment("depth")) { p =>
        // time stays a string and is checked by binDatapoints, while depth binds as a Double from
        // the path, as in /bin/year/5.
        call(p.fromPath[String]("time"), p.fromPath[Double]("depth"), p.fromQuery[Boolean]("raw", Some(false)),
          opt(p, "since"), opt(p, "until"), opt(p, "geocode"), opt(p, "stream_id"), opt(p, "sensor_id"),
          list(p, "sources"), list(p, "attributes"))(geostreams.binDatapoints(_, _, _, _, _, _, _, _, _, _).handler)
      },
      at("GET", "datapoints/", idPart)(p => call(id(p))(geostreams.getDatapoint(_).handler)),
      at("DELETE", "datapoints/", idPart)(p => call(id(p))(geostreams.deleteDatapoint(_).handler)),
      at("GET", "datapoints")(search(_, "")),
      at("POST", "sensors")(_ => geostreams.createSensor().handler),
      at("GET", "sensors/update")(_ => geostreams.updateStatisticsStreamSensor().handler),
      at("GET", "sensors/", idPart)(p => call(id(p))(geostreams.getSensor(_).handler)),
      at("GET", "sensors/", idPart, "/stats")(p => call(id(p))(geostreams.getSensorStatistics(_).handler)),
      at("GET", "sensors/", idPart, "/streams")(p => call(id(p))(geostreams.getSensorStreams(_).handler)),
      at("GET", "sensors/", idPart, "/update")(p => call(id(p))(geostreams.updateStatisticsSensor(_).handler)),
      at("GET", "sensors") { p =>
        call(opt(p, "geocode"), opt(p, "sensor_name"))(geostreams.searchSensors(_, _).handler)
      },
      at("PUT", "sensors/", idPart)(p => call(id(p))(geostreams.updateSensorMetadata(_).handler)),
      at("DELETE", "sensors/", idPart)(p => call(id(p))(geostreams.deleteSensor(_).handler)),
      at("POST", "streams")(_ => geostreams.createStream().handler),
      at("GET", "streams/update")(_ => geostreams.updateStatisticsStreamSensor().handler),
      at("GET", "streams/", idPart)(p => call(id(p))(geostreams.getStream(_).handler)),
      at("PUT", "streams/", idPart)(p => call(id(p))(geostreams.patchStreamMetadata(_).handler)),
      at("GET", "streams/", idPart, "/update")(p => call(id(p))(geostreams.updateStatisticsStream(_).handler)),
      at("GET", "streams") { p =>
        call(opt(p, "geocode"), opt(p, "stream_name"))(geostreams.searchStreams(_, _).handler)
      },
      at("DELETE", "streams/", idPart)(p => call(id(p))(geostreams.deleteStream(_).handler)),
      at("GET", "counts")(_ => geostreams.counts().handler),
      at("GET", "config")(_ => geostreams.getConfig().handler),
      at("GET", "cache")(_ => geostreams.cacheListAction().handler),
      at("GET", "cache/invalidate") { p =>
        call(opt(p, "sensor_id"), opt(p, "stream_id"))(geostreams.cacheInvalidateAction(_, _).handler)
      },
      at("GET", "cache/", idPart)(p => call(id(p))(geostreams.cacheFetchAction(_).handler)),
      at("DELETE", "dropall")(_ => geostreams.deleteAll().handler))
    // Function.unlift turns the Option-returning search into a PartialFunction. The iterator stops
    // at the first entry that answers Some, so later entries are never tried.
    Function.unlift((request: RequestHeader) => table.iterator.map(_(request)).collectFirst { case Some(h) => h })
  }
}
