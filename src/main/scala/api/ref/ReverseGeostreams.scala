/*
 * Builds a handler reference for each action of the api.Geostreams controller. Each one pairs the
 * action call with route metadata: the controller and method names, the parameter classes, the
 * HTTP verb, the route's comment text and the path pattern. Callers can then refer to a route by
 * method rather than by URL. The methods keep no state and do not depend on each other. Their only
 * shared inputs are the class loader and Routes.prefix, which is put in front of every path, so
 * changing the prefix moves all these routes together.
 */
import play.core.Router.HandlerDef

package api.ref {

  /**
   * Holds one method per route. Each method takes the same arguments as the controller action it
   * wraps and returns a HandlerRef built from that call plus a HandlerDef.
   */
  class ReverseGeostreams {

    /**
     * The $id<[^/]+> placeholder captures exactly one non-empty path segment. For example,
     * api/geostreams/streams/42 yields id "42", while streams/4/2 does not match this pattern.
     */
    def getStream(id:String): play.api.mvc.HandlerRef[_] = new play.api.mvc.HandlerRef(
      api.Geostreams.getStream(id), HandlerDef(this.getClass.getClassLoader, "", "api.Geostreams", "getStream", Seq(classOf[String]), "GET", """""", Routes.prefix + "api/geostreams/streams/$id<[^/]+>")
    )
  
    /**
     * Only time and depth appear in the path. The other eight parameters have no placeholder, so
     * they are supplied outside the path. The Seq lists ten classes in the same order as the
     * signature. Since classOf erases type arguments, Option[String] and List[String] are recorded
     * only as Option and List.
     */
    def binDatapoints(time:String, depth:Double, raw:Boolean, since:Option[String], until:Option[String], geocode:Option[String], stream_id:Option[String], sensor_id:Option[String], sources:List[String], attributes:List[String]): play.api.mvc.HandlerRef[_] = new play.api.mvc.HandlerRef(
      api.Geostreams.binDatapoints(time, depth, raw, since, until, geocode, stream_id, sensor_id, sources, attributes), HandlerDef(this.getClass.getClassLoader, "", "api.Geostreams", "binDatapoints", Seq(classOf[String], classOf[Double], classOf[Boolean], classOf[Option[String]], classOf[Option[String]], classOf[Option[String]], classOf[Option[String]], classOf[Option[String]], classOf[List[String]], classOf[List[String]]), "GET", """""", Routes.prefix + "api/geostreams/datapoints/bin/$time<[^/]+>/$depth<[^/]+>")
    )
  
    /**
     * A route without parameters passes an empty Seq. Its path is fixed, so nothing is captured
     * from the URL.
     */
    def updateStatisticsStreamSensor(): play.api.mvc.HandlerRef[_] = new play.api.mvc.HandlerRef(
      api.Geostreams.updateStatisticsStreamSensor(), HandlerDef(this.getClass.getClassLoader, "", "api.Geostreams", "updateStatisticsStreamSensor", Seq(), "GET", """""", Routes.prefix + "api/geostreams/sensors/update")
    )
  
    /**
     * Lists the cache through a fixed path. cacheFetchAction uses the same path with one more
     * segment for an id.
     */
    def cacheListAction(): play.api.mvc.HandlerRef[_] = new play.api.mvc.HandlerRef(
      api.Geostreams.cacheListAction(), HandlerDef(this.getClass.getClassLoader, "", "api.Geostreams", "cacheListAction", Seq(), "GET", """""", Routes.prefix + "api/geostreams/cache")
    )
  
    /**
     * Both optional filters are absent from the path pattern, so the route matches
     * api/geostreams/sensors whether they are given or not.
     */
    def searchSensors(geocode:Option[String], sensor_name:Option[String]): play.api.mvc.HandlerRef[_] = new play.api.mvc.HandlerRef(
      api.Geostreams.searchSensors(geocode, sensor_name), HandlerDef(this.getClass.getClassLoader, "", "api.Geostreams", "searchSensors", Seq(classOf[Option[String]], classOf[Option[String]]), "GET", """""", Routes.prefix + "api/geostreams/sensors")
    )
  
    /**
     * The triple-quoted block is the route's comment text, carried as-is inside the HandlerDef.
     * Every other route here stores an empty comment. invalidateCache is not part of the path.
     */
    def addDatapoint(invalidateCache:Boolean): play.api.mvc.HandlerRef[_] = new play.api.mvc.HandlerRef(
      api.Geostreams.addDatapoint(invalidateCache), HandlerDef(this.getClass.getClassLoader, "", "api.Geostreams", "addDatapoint", Seq(classOf[Boolean]), "POST", """ ----------------------------------------------------------------------
 GEOSTREAMS ENDPOINT
 ----------------------------------------------------------------------""", Routes.prefix + "api/geostreams/datapoints")
    )
  
    /**
     * After the captured id, the path continues with a fixed streams segment. So sensors/7/streams
     * matches with id "7", and the same prefix also serves getSensor and getSensorStatistics.
     */
    def getSensorStreams(id:String): play.api.mvc.HandlerRef[_] = new play.api.mvc.HandlerRef(
      api.Geostreams.getSensorStreams(id), HandlerDef(this.getClass.getClassLoader, "", "api.Geostreams", "getSensorStreams", Seq(classOf[String]), "GET", """""", Routes.prefix + "api/geostreams/sensors/$id<[^/]+>/streams")
    )
  
    def getSensorStatistics(id:String): play.api.mvc.HandlerRef[_] = new play.api.mvc.HandlerRef(
      api.Geostreams.getSensorStatistics(id), HandlerDef(this.getClass.getClassLoader, "", "api.Geostreams", "getSensorStatistics", Seq(classOf[String]), "GET", """""", Routes.prefix + "api/geostreams/sensors/$id<[^/]+>/stats")
    )
  
    /**
     * Shares its path with searchStreams, and only the POST verb separates the two routes.
     */
    def createStream(): play.api.mvc.HandlerRef[_] = new play.api.mvc.HandlerRef(
      api.Geostreams.createStream(), HandlerDef(this.getClass.getClassLoader, "", "api.Geostreams", "createStream", Seq(), "POST", """""", Routes.prefix + "api/geostreams/streams")
    )
  
    def cacheFetchAction(id:String): play.api.mvc.HandlerRef[_] = new play.api.mvc.HandlerRef(
      api.Geostreams.cacheFetchAction(id), HandlerDef(this.getClass.getClassLoader, "", "api.Geostreams", "cacheFetchAction", Seq(classOf[String]), "GET", """""", Routes.prefix + "api/geostreams/cache/$id<[^/]+>")
    )
  
    /**
     * Uses the same path as addDatapoint. Here GET rather than POST picks this route, and all ten
     * parameters come from outside the path.
     */
    def searchDatapoints(operator:String, since:Option[String], until:Option[String], geocode:Option[String], stream_id:Option[String], sensor_id:Option[String], sources:List[String], attributes:List[String], format:String, semi:Option[String]): play.api.mvc.HandlerRef[_] = new play.api.mvc.HandlerRef(
      api.Geostreams.searchDatapoints(operator, since, until, geocode, stream_id, sensor_id, sources, attributes, format, semi), HandlerDef(this.getClass.getClassLoader, "", "api.Geostreams", "searchDatapoints", Seq(classOf[String], classOf[Option[String]], classOf[Option[String]], classOf[Option[String]], classOf[Option[String]], classOf[Option[String]], classOf[List[String]], classOf[List[String]], classOf[String], classOf[Option[String]]), "GET", """""", Routes.prefix + "api/geostreams/datapoints")
    )
  
    /**
     * A fixed GET path with no arguments, like counts below.
     */
    def getConfig(): play.api.mvc.HandlerRef[_] = new play.api.mvc.HandlerRef(
      api.Geostreams.getConfig(), HandlerDef(this.getClass.getClassLoader, "", "api.Geostreams", "getConfig", Seq(), "GET", """""", Routes.prefix + "api/geostreams/config")
    )
  
    def counts(): play.api.mvc.HandlerRef[_] = new play.api.mvc.HandlerRef(
      api.Geostreams.counts(), HandlerDef(this.getClass.getClassLoader, "", "api.Geostreams", "counts", Seq(), "GET", """""", Routes.prefix + "api/geostreams/counts")
    )
  
    /**
     * Shares the streams/$id path with getStream and deleteStream. The three routes differ only by
     * verb: PUT here, GET and DELETE there.
     */
    def patchStreamMetadata(id:String): play.api.mvc.HandlerRef[_] = new play.api.mvc.HandlerRef(
      api.Geostreams.patchStreamMetadata(id), HandlerDef(this.getClass.getClassLoader, "", "api.Geostreams", "patchStreamMetadata", Seq(classOf[String]), "PUT", """""", Routes.prefix + "api/geostreams/streams/$id<[^/]+>")
    )
  
    /**
     * Shares the sensors path with searchSensors, told apart by POST.
     */
    def createSensor(): play.api.mvc.HandlerRef[_] = new play.api.mvc.HandlerRef(
      api.Geostreams.createSensor(), HandlerDef(this.getClass.getClassLoader, "", "api.Geostreams", "createSensor", Seq(), "POST", """""", Routes.prefix + "api/geostreams/sensors")
    )
  
    /**
     * The update segment follows the captured id. A request such as sensors/9/update therefore
     * reaches this route with id "9" rather than getSensor.
     */
    def updateStatisticsSensor(id:String): play.api.mvc.HandlerRef[_] = new play.api.mvc.HandlerRef(
      api.Geostreams.updateStatisticsSensor(id), HandlerDef(this.getClass.getClassLoader, "", "api.Geostreams", "updateStatisticsSensor", Seq(classOf[String]), "GET", """""", Routes.prefix + "api/geostreams/sensors/$id<[^/]+>/update")
    )
  
    /**
     * Uses DELETE on a fixed path that has no placeholder and takes no arguments.
     */
    def deleteAll(): play.api.mvc.HandlerRef[_] = new play.api.mvc.HandlerRef(
      api.Geostreams.deleteAll(), HandlerDef(this.getClass.getClassLoader, "", "api.Geostreams", "deleteAll", Seq(), "DELETE", """""", Routes.prefix + "api/geostreams/dropall")
    )
  
    /**
     * stream_name and geocode stay outside the path, so either may be missing.
     */
    def searchStreams(geocode:Option[String], stream_name:Option[String]): play.api.mvc.HandlerRef[_] = new play.api.mvc.HandlerRef(
      api.Geostreams.searchStreams(geocode, stream_name), HandlerDef(this.getClass.getClassLoader, "", "api.Geostreams", "searchStreams", Seq(classOf[Option[String]], classOf[Option[String]]), "GET", """""", Routes.prefix + "api/geostreams/streams")
    )
  
    def deleteDatapoint(id:String): play.api.mvc.HandlerRef[_] = new play.api.mvc.HandlerRef(
      api.Geostreams.deleteDatapoint(id), HandlerDef(this.getClass.getClassLoader, "", "api.Geostreams", "deleteDatapoint", Seq(classOf[String]), "DELETE", """""", Routes.prefix + "api/geostreams/datapoints/$id<[^/]+>")
    )
  
    /**
     * Shares sensors/$id with deleteSensor and updateSensorMetadata, told apart by verb.
     */
    def getSensor(id:String): play.api.mvc.HandlerRef[_] = new play.api.mvc.HandlerRef(
      api.Geostreams.getSensor(id), HandlerDef(this.getClass.getClassLoader, "", "api.Geostreams", "getSensor", Seq(classOf[String]), "GET", """""", Routes.prefix + "api/geostreams/sensors/$id<[^/]+>")
    )
  
    def deleteSensor(id:String): play.api.mvc.HandlerRef[_] = new play.api.mvc.HandlerRef(
      api.Geostreams.deleteSensor(id), HandlerDef(this.getClass.getClassLoader, "", "api.Geostreams", "deleteSensor", Seq(classOf[String]), "DELETE", """""", Routes.prefix + "api/geostreams/sensors/$id<[^/]+>")
    )
  
    def deleteStream(id:String): play.api.mvc.HandlerRef[_] = new play.api.mvc.HandlerRef(
      api.Geostreams.deleteStream(id), HandlerDef(this.getClass.getClassLoader, "", "api.Geostreams", "deleteStream", Seq(classOf[String]), "DELETE", """""", Routes.prefix + "api/geostreams/streams/$id<[^/]+>")
    )
  
    def updateSensorMetadata(id:String): play.api.mvc.HandlerRef[_] = new play.api.mvc.HandlerRef(
      api.Geostreams.updateSensorMetadata(id), HandlerDef(this.getClass.getClassLoader, "", "api.Geostreams", "updateSensorMetadata", Seq(classOf[String]), "PUT", """""", Routes.prefix + "api/geostreams/sensors/$id<[^/]+>")
    )
  
    /**
     * Both ids are optional and come from outside the path. If invalidate is treated as an id, the
     * literal path is api/geostreams/cache/invalidate, the same shape that cacheFetchAction's
     * cache/$id pattern also matches.
     */
    def cacheInvalidateAction(sensor_id:Option[String], stream_id:Option[String]): play.api.mvc.HandlerRef[_] = new play.api.mvc.HandlerRef(
      api.Geostreams.cacheInvalidateAction(sensor_id, stream_id), HandlerDef(this.getClass.getClassLoader, "", "api.Geostreams", "cacheInvalidateAction", Seq(classOf[Option[String]], classOf[Option[String]]), "GET", """""", Routes.prefix + "api/geostreams/cache/invalidate")
    )
  
    def updateStatisticsStream(id:String): play.api.mvc.HandlerRef[_] = new play.api.mvc.HandlerRef(
      api.Geostreams.updateStatisticsStream(id), HandlerDef(this.getClass.getClassLoader, "", "api.Geostreams", "updateStatisticsStream", Seq(classOf[String]), "GET", """""", Routes.prefix + "api/geostreams/streams/$id<[^/]+>/update")
    )
  
    /**
     * Shares datapoints/$id with deleteDatapoint, and GET selects this route.
     */
    def getDatapoint(id:String): play.api.mvc.HandlerRef[_] = new play.api.mvc.HandlerRef(
      api.Geostreams.getDatapoint(id), HandlerDef(this.getClass.getClassLoader, "", "api.Geostreams", "getDatapoint", Seq(classOf[String]), "GET", """""", Routes.prefix + "api/geostreams/datapoints/$id<[^/]+>")
    )
  
  }

}
