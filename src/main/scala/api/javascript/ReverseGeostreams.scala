/*
 * Builds client-side JavaScript reverse routes for the geostreams HTTP API: each method returns a
 * JavascriptReverseRoute pairing a controller action name with the source of a JS function that,
 * given the route's arguments, returns the HTTP verb and URL for that action. The JS source is
 * assembled in Scala by string concatenation, splicing in the router prefixes and the
 * javascriptUnbind snippets of Play's PathBindable and QueryStringBindable instances. The
 * generated functions rely on the _wA and _qS helpers of the script they are emitted into. Nothing
 * is shared or mutated between methods, so they may be called in any order.
 */
import play.api.mvc.{JavascriptLitteral, PathBindable, QueryStringBindable}
import play.core.Router.JavascriptReverseRoute

package api.javascript {

/**
 * Each member is a def, so Routes.prefix and Routes.defaultPrefix are read again on every call and
 * the emitted URL follows whatever prefix the router has at that moment; several routes share one
 * path and differ only by verb, e.g. streams/{id} is GET in getStream, PUT in patchStreamMetadata
 * and DELETE in deleteStream.
 */
class ReverseGeostreams {
  /**
   * The id is passed through encodeURIComponent before the String path binder sees it, so
   * characters such as "/" or "?" stay inside one path segment; for id "a/b" the URL ends in
   * api/geostreams/streams/a%2Fb.
   */
  def getStream: JavascriptReverseRoute = JavascriptReverseRoute(
    "api.Geostreams.getStream",
    """
      function(id) {
      return _wA({method:"GET", url:"""" +
      Routes.prefix + Routes.defaultPrefix +
      """" + "api/geostreams/streams/" + (""" +
      implicitly[PathBindable[String]].javascriptUnbind +
      """)("id", encodeURIComponent(id))})
      }
   """
  )

  /**
   * Two path segments, then eight optional query parameters; time is URI-encoded but depth goes to
   * the Double binder unencoded, so a call like binDatapoints("week", 10, ...) yields
   * .../datapoints/bin/week/10. Each query argument is guarded with "== null ? null", so a null or
   * undefined argument becomes a null entry that _qS leaves out instead of rendering that
   * parameter; since, until, geocode, stream_id and sensor_id use the Option[String] binder, while
   * sources and attributes use the List[String] binder.
   */
  def binDatapoints: JavascriptReverseRoute = JavascriptReverseRoute(
    "api.Geostreams.binDatapoints",
    """
      function(time,depth,raw,since,until,geocode,stream_id,sensor_id,sources,attributes) {
      return _wA({method:"GET", url:"""" +
      Routes.prefix + Routes.defaultPrefix +
      """" + "api/geostreams/datapoints/bin/" + (""" +
      implicitly[PathBindable[String]].javascriptUnbind +
      """)("time", encodeURIComponent(time)) + "/" + (""" +
      implicitly[PathBindable[Double]].javascriptUnbind +
      """)("depth", depth) + _qS([(raw == null ? null : (""" +
      implicitly[QueryStringBindable[Boolean]].javascriptUnbind +
      """)("raw", raw)), (since == null ? null : (""" +
      implicitly[QueryStringBindable[Option[String]]].javascriptUnbind +
      """)("since", since)), (until == null ? null : (""" +
      implicitly[QueryStringBindable[Option[String]]].javascriptUnbind +
      """)("until", until)), (geocode == null ? null : (""" +
      implicitly[QueryStringBindable[Option[String]]].javascriptUnbind +
      """)("geocode", geocode)), (stream_id == null ? null : (""" +
      implicitly[QueryStringBindable[Option[String]]].javascriptUnbind +
      """)("stream_id", stream_id)), (sensor_id == null ? null : (""" +
      implicitly[QueryStringBindable[Option[String]]].javascriptUnbind +
      """)("sensor_id", sensor_id)), (sources == null ? null : (""" +
      implicitly[QueryStringBindable[List[String]]].javascriptUnbind +
      """)("sources", sources)), (attributes == null ? null : (""" +
      implicitly[QueryStringBindable[List[String]]].javascriptUnbind +
      """)("attributes", attributes))])})
      }
   """
  )

  /**
   * Takes no arguments; the first "if (true)" branch returns straight away, so calling this route
   * yields a GET to api/geostreams/sensors/update.
   */
  def updateStatisticsStreamSensor: JavascriptReverseRoute = JavascriptReverseRoute(
    "api.Geostreams.updateStatisticsStreamSensor",
    """
      function() {
      if (true) {
      return _wA({method:"GET", url:"""" +
      Routes.prefix + Routes.defaultPrefix +
      """" + "api/geostreams/sensors/update"})
      }
      if (true) {
      return _wA({method:"GET", url:"""" +
      Routes.prefix + Routes.defaultPrefix +
      """" + "api/geostreams/streams/update"})
      }
      }
   """
  )

  /**
   * No arguments and no query string, so the URL is just the prefixes followed by
   * api/geostreams/cache.
   */
  def cacheListAction: JavascriptReverseRoute = JavascriptReverseRoute(
    "api.Geostreams.cacheListAction",
    """
      function() {
      return _wA({method:"GET", url:"""" +
      Routes.prefix + Routes.defaultPrefix +
      """" + "api/geostreams/cache"})
      }
   """
  )

  /**
   * Both filters are optional; with geocode null and sensor_name set, the geocode entry is null
   * and only the sensor_name parameter reaches the query string built by _qS.
   */
  def searchSensors: JavascriptReverseRoute = JavascriptReverseRoute(
    "api.Geostreams.searchSensors",
    """
      function(geocode,sensor_name) {
      return _wA({method:"GET", url:"""" +
      Routes.prefix + Routes.defaultPrefix +
      """" + "api/geostreams/sensors" + _qS([(geocode == null ? null : (""" +
      implicitly[QueryStringBindable[Option[String]]].javascriptUnbind +
      """)("geocode", geocode)), (sensor_name == null ? null : (""" +
      implicitly[QueryStringBindable[Option[String]]].javascriptUnbind +
      """)("sensor_name", sensor_name))])})
      }
   """
  )

  //  Data points
  def addDatapoint: JavascriptReverseRoute = JavascriptReverseRoute(
    "api.Geostreams.addDatapoint",
    """
      function(invalidateCache) {
      return _wA({method:"POST", url:"""" +
      Routes.prefix + Routes.defaultPrefix +
      """" + "api/geostreams/datapoints" + _qS([(invalidateCache == null ? null : (""" +
      implicitly[QueryStringBindable[Boolean]].javascriptUnbind +
      """)("invalidateCache", invalidateCache))])})
      }
   """
  )

  /**
   * Same id encoding as getSensor, with a fixed "/streams" suffix appended after the encoded id,
   * so id "7" gives api/geostreams/sensors/7/streams.
   */
  def getSensorStreams: JavascriptReverseRoute = JavascriptReverseRoute(
    "api.Geostreams.getSensorStreams",
    """
      function(id) {
      return _wA({method:"GET", url:"""" +
      Routes.prefix + Routes.defaultPrefix +
      """" + "api/geostreams/sensors/" + (""" +
      implicitly[PathBindable[String]].javascriptUnbind +
      """)("id", encodeURIComponent(id)) + "/streams"})
      }
   """
  )

  /**
   * Like getSensorStreams but with a "/stats" suffix; the id is URI-encoded before it is placed
   * between sensors/ and /stats.
   */
  def getSensorStatistics: JavascriptReverseRoute = JavascriptReverseRoute(
    "api.Geostreams.getSensorStatistics",
    """
      function(id) {
      return _wA({method:"GET", url:"""" +
      Routes.prefix + Routes.defaultPrefix +
      """" + "api/geostreams/sensors/" + (""" +
      implicitly[PathBindable[String]].javascriptUnbind +
      """)("id", encodeURIComponent(id)) + "/stats"})
      }
   """
  )

  /**
   * POST with no arguments; the JS function supplies only verb and URL, so any request body has to
   * be added by the caller of the returned object.
   */
  def createStream: JavascriptReverseRoute = JavascriptReverseRoute(
    "api.Geostreams.createStream",
    """
      function() {
      return _wA({method:"POST", url:"""" +
      Routes.prefix + Routes.defaultPrefix +
      """" + "api/geostreams/streams"})
      }
   """
  )

  /**
   * GET on cache/{id}, with the id URI-encoded first; it shares the cache prefix with
   * cacheListAction and cacheInvalidateAction, whose fixed segments differ.
   */
  def cacheFetchAction: JavascriptReverseRoute = JavascriptReverseRoute(
    "api.Geostreams.cacheFetchAction",
    """
      function(id) {
      return _wA({method:"GET", url:"""" +
      Routes.prefix + Routes.defaultPrefix +
      """" + "api/geostreams/cache/" + (""" +
      implicitly[PathBindable[String]].javascriptUnbind +
      """)("id", encodeURIComponent(id))})
      }
   """
  )

  /**
   * One JS function serves three paths picked by comparing operator against JavascriptLitteral
   * renderings of "", "averages" and "trends": the first gives api/geostreams/datapoints, the
   * others append /averages or /trends. If operator matches none of them, no branch runs and the
   * function returns undefined instead of a route. All three branches send the same nine query
   * entries; eight are null-guarded, but semi is passed straight to the Option[String] binder
   * without the null check. format uses the plain String binder rather than Option, unlike the
   * filters before it, and sources and attributes use the List binder.
   */
  def searchDatapoints: JavascriptReverseRoute = JavascriptReverseRoute(
    "api.Geostreams.searchDatapoints",
    """
      function(operator, since, until, geocode, stream_id, sensor_id, sources, attributes, format, semi) {
      if (operator == """ +
      implicitly[JavascriptLitteral[String]].to("") +
      """) {
      return _wA({method:"GET", url:"""" +
      Routes.prefix + Routes.defaultPrefix +
      """" + "api/geostreams/datapoints" + _qS([(since == null ? null : (""" +
      implicitly[QueryStringBindable[Option[String]]].javascriptUnbind +
      """)("since", since)), (until == null ? null : (""" +
      implicitly[QueryStringBindable[Option[String]]].javascriptUnbind +
      """)("until", until)), (geocode == null ? null : (""" +
      implicitly[QueryStringBindable[Option[String]]].javascriptUnbind +
      """)("geocode", geocode)), (stream_id == null ? null : (""" +
      implicitly[QueryStringBindable[Option[String]]].javascriptUnbind +
      """)("stream_id", stream_id)), (sensor_id == null ? null : (""" +
      implicitly[QueryStringBindable[Option[String]]].javascriptUnbind +
      """)("sensor_id", sensor_id)), (sources == null ? null : (""" +
      implicitly[QueryStringBindable[List[String]]].javascriptUnbind +
      """)("sources", sources)), (attributes == null ? null : (""" +
      implicitly[QueryStringBindable[List[String]]].javascriptUnbind +
      """)("attributes", attributes)), (format == null ? null : (""" +
      implicitly[QueryStringBindable[String]].javascriptUnbind +
      """)("format", format)), (""" +
      implicitly[QueryStringBindable[Option[String]]].javascriptUnbind +
      """)("semi", semi)])})
      }
      if (operator == """ +
      implicitly[JavascriptLitteral[String]].to("averages") +
      """) {
      return _wA({method:"GET", url:"""" +
      Routes.prefix + Routes.defaultPrefix +
      """" + "api/geostreams/datapoints/averages" + _qS([(since == null ? null : (""" +
      implicitly[QueryStringBindable[Option[String]]].javascriptUnbind +
      """)("since", since)), (until == null ? null : (""" +
      implicitly[QueryStringBindable[Option[String]]].javascriptUnbind +
      """)("until", until)), (geocode == null ? null : (""" +
      implicitly[QueryStringBindable[Option[String]]].javascriptUnbind +
      """)("geocode", geocode)), (stream_id == null ? null : (""" +
      implicitly[QueryStringBindable[Option[String]]].javascriptUnbind +
      """)("stream_id", stream_id)), (sensor_id == null ? null : (""" +
      implicitly[QueryStringBindable[Option[String]]].javascriptUnbind +
      """)("sensor_id", sensor_id)), (sources == null ? null : (""" +
      implicitly[QueryStringBindable[List[String]]].javascriptUnbind +
      """)("sources", sources)), (attributes == null ? null : (""" +
      implicitly[QueryStringBindable[List[String]]].javascriptUnbind +
      """)("attributes", attributes)), (format == null ? null : (""" +
      implicitly[QueryStringBindable[String]].javascriptUnbind +
      """)("format", format)), (""" +
      implicitly[QueryStringBindable[Option[String]]].javascriptUnbind +
      """)("semi", semi)])})
      }
      if (operator == """ +
      implicitly[JavascriptLitteral[String]].to("trends") +
      """) {
      return _wA({method:"GET", url:"""" +
      Routes.prefix + Routes.defaultPrefix +
      """" + "api/geostreams/datapoints/trends" + _qS([(since == null ? null : (""" +
      implicitly[QueryStringBindable[Option[String]]].javascriptUnbind +
      """)("since", since)), (until == null ? null : (""" +
      implicitly[QueryStringBindable[Option[String]]].javascriptUnbind +
      """)("until", until)), (geocode == null ? null : (""" +
      implicitly[QueryStringBindable[Option[String]]].javascriptUnbind +
      """)("geocode", geocode)), (stream_id == null ? null : (""" +
      implicitly[QueryStringBindable[Option[String]]].javascriptUnbind +
      """)("stream_id", stream_id)), (sensor_id == null ? null : (""" +
      implicitly[QueryStringBindable[Option[String]]].javascriptUnbind +
      """)("sensor_id", sensor_id)), (sources == null ? null : (""" +
      implicitly[QueryStringBindable[List[String]]].javascriptUnbind +
      """)("sources", sources)), (attributes == null ? null : (""" +
      implicitly[QueryStringBindable[List[String]]].javascriptUnbind +
      """)("attributes", attributes)), (format == null ? null : (""" +
      implicitly[QueryStringBindable[String]].javascriptUnbind +
      """)("format", format)), (""" +
      implicitly[QueryStringBindable[Option[String]]].javascriptUnbind +
      """)("semi", semi)])})
      }
      }
   """
  )

  //  Geostreams API.
  def getConfig: JavascriptReverseRoute = JavascriptReverseRoute(
    "api.Geostreams.getConfig",
    """
      function() {
      return _wA({method:"GET", url:"""" +
      Routes.prefix + Routes.defaultPrefix +
      """" + "api/geostreams/config"})
      }
   """
  )

  /**
   * GET with no arguments on api/geostreams/counts; like getConfig just above, it builds the URL
   * only from the two router prefixes plus a fixed path.
   */
  def counts: JavascriptReverseRoute = JavascriptReverseRoute(
    "api.Geostreams.counts",
    """
      function() {
      return _wA({method:"GET", url:"""" +
      Routes.prefix + Routes.defaultPrefix +
      """" + "api/geostreams/counts"})
      }
   """
  )

  // Streams
  def patchStreamMetadata: JavascriptReverseRoute = JavascriptReverseRoute(
    "api.Geostreams.patchStreamMetadata",
    """
      function(id) {
      return _wA({method:"PUT", url:"""" +
      Routes.prefix + Routes.defaultPrefix +
      """" + "api/geostreams/streams/" + (""" +
      implicitly[PathBindable[String]].javascriptUnbind +
      """)("id", encodeURIComponent(id))})
      }
   """
  )

  /**
   * POST to the sensors collection path, the same path searchSensors reads with GET; only the verb
   * and the absence of query parameters separate the two.
   */
  def createSensor: JavascriptReverseRoute = JavascriptReverseRoute(
    "api.Geostreams.createSensor",
    """
      function() {
      return _wA({method:"POST", url:"""" +
      Routes.prefix + Routes.defaultPrefix +
      """" + "api/geostreams/sensors"})
      }
   """
  )

  /**
   * GET on sensors/{id}/update for a single sensor, whereas updateStatisticsStreamSensor takes no
   * id and targets the sensors/update path.
   */
  def updateStatisticsSensor: JavascriptReverseRoute = JavascriptReverseRoute(
    "api.Geostreams.updateStatisticsSensor",
    """
      function(id) {
      return _wA({method:"GET", url:"""" +
      Routes.prefix + Routes.defaultPrefix +
      """" + "api/geostreams/sensors/" + (""" +
      implicitly[PathBindable[String]].javascriptUnbind +
      """)("id", encodeURIComponent(id)) + "/update"})
      }
   """
  )

  /**
   * DELETE on a fixed path with no arguments or query string, so the emitted function always
   * targets the same URL whatever it is called with.
   */
  def deleteAll: JavascriptReverseRoute = JavascriptReverseRoute(
    "api.Geostreams.deleteAll",
    """
      function() {
      return _wA({method:"DELETE", url:"""" +
      Routes.prefix + Routes.defaultPrefix +
      """" + "api/geostreams/dropall"})
      }
   """
  )

  /**
   * Mirrors searchSensors on the streams path: geocode and stream_name each become a null entry
   * when null, so calling it with both null leaves only api/geostreams/streams with nothing after
   * it.
   */
  def searchStreams: JavascriptReverseRoute = JavascriptReverseRoute(
    "api.Geostreams.searchStreams",
    """
      function(geocode,stream_name) {
      return _wA({method:"GET", url:"""" +
      Routes.prefix + Routes.defaultPrefix +
      """" + "api/geostreams/streams" + _qS([(geocode == null ? null : (""" +
      implicitly[QueryStringBindable[Option[String]]].javascriptUnbind +
      """)("geocode", geocode)), (stream_name == null ? null : (""" +
      implicitly[QueryStringBindable[Option[String]]].javascriptUnbind +
      """)("stream_name", stream_name))])})
      }
   """
  )

  /**
   * DELETE on datapoints/{id}; getDatapoint builds the identical URL with GET, so the verb in the
   * returned object is what separates the two actions.
   */
  def deleteDatapoint: JavascriptReverseRoute = JavascriptReverseRoute(
    "api.Geostreams.deleteDatapoint",
    """
      function(id) {
      return _wA({method:"DELETE", url:"""" +
      Routes.prefix + Routes.defaultPrefix +
      """" + "api/geostreams/datapoints/" + (""" +
      implicitly[PathBindable[String]].javascriptUnbind +
      """)("id", encodeURIComponent(id))})
      }
   """
  )

  /**
   * GET on sensors/{id}; the same URL is produced by deleteSensor with DELETE and by
   * updateSensorMetadata with PUT.
   */
  def getSensor: JavascriptReverseRoute = JavascriptReverseRoute(
    "api.Geostreams.getSensor",
    """
      function(id) {
      return _wA({method:"GET", url:"""" +
      Routes.prefix + Routes.defaultPrefix +
      """" + "api/geostreams/sensors/" + (""" +
      implicitly[PathBindable[String]].javascriptUnbind +
      """)("id", encodeURIComponent(id))})
      }
   """
  )

  /**
   * DELETE on sensors/{id}, the id being URI-encoded before the String path binder receives it.
   */
  def deleteSensor: JavascriptReverseRoute = JavascriptReverseRoute(
    "api.Geostreams.deleteSensor",
    """
      function(id) {
      return _wA({method:"DELETE", url:"""" +
      Routes.prefix + Routes.defaultPrefix +
      """" + "api/geostreams/sensors/" + (""" +
      implicitly[PathBindable[String]].javascriptUnbind +
      """)("id", encodeURIComponent(id))})
      }
   """
  )

  /**
   * DELETE on streams/{id}; the URL matches getStream and patchStreamMetadata, only the method
   * field differs.
   */
  def deleteStream: JavascriptReverseRoute = JavascriptReverseRoute(
    "api.Geostreams.deleteStream",
    """
      function(id) {
      return _wA({method:"DELETE", url:"""" +
      Routes.prefix + Routes.defaultPrefix +
      """" + "api/geostreams/streams/" + (""" +
      implicitly[PathBindable[String]].javascriptUnbind +
      """)("id", encodeURIComponent(id))})
      }
   """
  )

  /**
   * PUT on sensors/{id}; as with the other routes here, the generated function carries verb and
   * URL only, not the metadata to send.
   */
  def updateSensorMetadata: JavascriptReverseRoute = JavascriptReverseRoute(
    "api.Geostreams.updateSensorMetadata",
    """
      function(id) {
      return _wA({method:"PUT", url:"""" +
      Routes.prefix + Routes.defaultPrefix +
      """" + "api/geostreams/sensors/" + (""" +
      implicitly[PathBindable[String]].javascriptUnbind +
      """)("id", encodeURIComponent(id))})
      }
   """
  )

  /**
   * Both ids are optional query parameters on cache/invalidate; passing sensor_id "3" and
   * stream_id null leaves only the sensor_id entry for _qS to render.
   */
  def cacheInvalidateAction: JavascriptReverseRoute = JavascriptReverseRoute(
    "api.Geostreams.cacheInvalidateAction",
    """
      function(sensor_id,stream_id) {
      return _wA({method:"GET", url:"""" +
      Routes.prefix + Routes.defaultPrefix +
      """" + "api/geostreams/cache/invalidate" + _qS([(sensor_id == null ? null : (""" +
      implicitly[QueryStringBindable[Option[String]]].javascriptUnbind +
      """)("sensor_id", sensor_id)), (stream_id == null ? null : (""" +
      implicitly[QueryStringBindable[Option[String]]].javascriptUnbind +
      """)("stream_id", stream_id))])})
      }
   """
  )

  /**
   * Stream counterpart of updateStatisticsSensor: GET on streams/{id}/update with the id
   * URI-encoded.
   */
  def updateStatisticsStream: JavascriptReverseRoute = JavascriptReverseRoute(
    "api.Geostreams.updateStatisticsStream",
    """
      function(id) {
      return _wA({method:"GET", url:"""" +
      Routes.prefix + Routes.defaultPrefix +
      """" + "api/geostreams/streams/" + (""" +
      implicitly[PathBindable[String]].javascriptUnbind +
      """)("id", encodeURIComponent(id)) + "/update"})
      }
   """
  )

  /**
   * GET on datapoints/{id}, the same URL deleteDatapoint uses with DELETE; the id is URI-encoded
   * first, so an id containing "/" still fills a single segment.
   */
  def getDatapoint: JavascriptReverseRoute = JavascriptReverseRoute(
    "api.Geostreams.getDatapoint",
    """
      function(id) {
      return _wA({method:"GET", url:"""" +
      Routes.prefix + Routes.defaultPrefix +
      """" + "api/geostreams/datapoints/" + (""" +
      implicitly[PathBindable[String]].javascriptUnbind +
      """)("id", encodeURIComponent(id))})
      }
   """
  )

}

}
