package services

import org.joda.time.DateTime
import org.joda.time.format.ISODateTimeFormat
import play.api.libs.json._
import scala.collection.mutable

/**
 * Sensors, their streams and the streams' datapoints, kept in memory. Every public member
 * synchronizes on this object, so concurrent requests see one consistent store.
 */
object GeostreamsStore {

  case class Stats(start: Option[DateTime] = None, end: Option[DateTime] = None, parameters: Seq[String] = Nil)

  /** A sensor, or a stream when sensor_id names the sensor it belongs to. */
  case class Feature(id: String, name: String, geometry: JsObject, properties: JsObject,
                     sensor_id: Option[String] = None, stats: Stats = Stats())

  case class Datapoint(id: String, start: DateTime, end: DateTime, geometry: JsObject, properties: JsObject,
                       stream_id: String, sensor_id: String)

  private val ids = mutable.Map[String, Long]().withDefaultValue(0L)
  private val sensors, streams = mutable.LinkedHashMap[String, Feature]()
  private val datapoints = mutable.LinkedHashMap[String, Datapoint]()

  def bad(message: String): Nothing = throw new IllegalArgumentException(message)

  def time(value: String): DateTime =
    try ISODateTimeFormat.dateTimeParser.withZoneUTC.parseDateTime(value)
    catch { case _: IllegalArgumentException => bad(s"bad time: $value") }

  def iso(time: DateTime): String = ISODateTimeFormat.dateTime.withZoneUTC.print(time)

  /** The first [longitude, latitude(, depth)] in the geometry's coordinates; depth is 0 when missing. */
  def position(geometry: JsValue): Option[(Double, Double, Double)] = {
    def first(coordinates: JsValue): Option[(Double, Double, Double)] = coordinates match {
      case JsArray(JsNumber(lon) +: JsNumber(lat) +: rest) =>
        Some((lon.toDouble, lat.toDouble, rest.headOption.collect { case JsNumber(depth) => depth.toDouble }.getOrElse(0.0)))
      case JsArray(items) => items.headOption.flatMap(first)
      case _ => None
    }
    first(geometry \ "coordinates")
  }

  /** Whether the geometry's position lies inside the polygon "lat,lon,lat,lon,lat,lon[,...]" (ray casting). */
  def within(geocode: Option[String], geometry: JsValue): Boolean = geocode.forall { code =>
    val numbers = try code.split(",").map(_.trim.toDouble) catch { case _: NumberFormatException => bad(s"bad geocode: $code") }
    if (numbers.length < 6 || numbers.length % 2 != 0) bad(s"bad geocode: $code")
    val corners = numbers.grouped(2).map { case Array(lat, lon) => (lat, lon) }.toIndexedSeq
    position(geometry).exists { case (lon, lat, _) =>
      corners.indices.count { i =>
        val ((lat1, lon1), (lat2, lon2)) = (corners(i), corners((i + 1) % corners.size))
        (lat1 > lat) != (lat2 > lat) && lon < (lon2 - lon1) * (lat - lat1) / (lat2 - lat1) + lon1
      } % 2 == 1
    }
  }

  def json(feature: Feature): JsObject = {
    val (start, end) = if (feature.sensor_id.isEmpty) ("min_start_time", "max_end_time") else ("start_time", "end_time")
    Json.obj("id" -> feature.id, "name" -> feature.name) ++
      feature.sensor_id.fold(Json.obj())(id => Json.obj("sensor_id" -> id)) ++
      Json.obj("type" -> "Feature", "geometry" -> feature.geometry, "properties" -> feature.properties,
        start -> feature.stats.start.map(iso), end -> feature.stats.end.map(iso), "parameters" -> feature.stats.parameters)
  }

  def json(datapoint: Datapoint): JsObject = Json.obj("id" -> datapoint.id, "start_time" -> iso(datapoint.start),
    "end_time" -> iso(datapoint.end), "type" -> "Feature", "geometry" -> datapoint.geometry,
    "properties" -> datapoint.properties, "stream_id" -> datapoint.stream_id, "sensor_id" -> datapoint.sensor_id)

  private def nextId(kind: String): String = {
    ids(kind) += 1
    ids(kind).toString
  }

  private def add(table: mutable.Map[String, Feature], kind: String, feature: String => Feature): String = {
    val id = nextId(kind)
    table(id) = feature(id)
    id
  }

  private def search(table: mutable.Map[String, Feature], geocode: Option[String], name: Option[String]) =
    table.values.filter(f => name.forall(_ == f.name) && within(geocode, f.geometry)).toList

  private def patch(table: mutable.Map[String, Feature], id: String, properties: JsObject) =
    table.get(id).map { f =>
      table(id) = f.copy(properties = f.properties ++ properties)
      table(id)
    }

  private def refresh(table: mutable.Map[String, Feature], feature: Feature, parts: Iterable[Stats]) = {
    table(feature.id) = feature.copy(stats = Stats(parts.flatMap(_.start).reduceOption((a, b) => if (b.isBefore(a)) b else a),
      parts.flatMap(_.end).reduceOption((a, b) => if (b.isAfter(a)) b else a), parts.flatMap(_.parameters).toSeq.distinct.sorted))
    table(feature.id)
  }

  def createSensor(name: String, geometry: JsObject, properties: JsObject): String =
    synchronized(add(sensors, "sensor", Feature(_, name, geometry, properties)))

  def sensor(id: String): Option[Feature] = synchronized(sensors.get(id))

  def searchSensors(geocode: Option[String], name: Option[String]): List[Feature] = synchronized(search(sensors, geocode, name))

  def updateSensorMetadata(id: String, properties: JsObject): Option[Feature] = synchronized(patch(sensors, id, properties))

  def sensorStreams(id: String): Option[List[Feature]] =
    synchronized(sensors.get(id).map(_ => streams.values.filter(_.sensor_id.contains(id)).toList))

  def deleteSensor(id: String): Boolean = synchronized {
    sensorStreams(id).toList.flatten.foreach(s => deleteStream(s.id))
    sensors.remove(id).isDefined
  }

  def createStream(name: String, sensor_id: String, geometry: JsObject, properties: JsObject): String = synchronized {
    if (!sensors.contains(sensor_id)) bad(s"unknown sensor_id: $sensor_id")
    add(streams, "stream", Feature(_, name, geometry, properties, Some(sensor_id)))
  }

  def stream(id: String): Option[Feature] = synchronized(streams.get(id))

  def searchStreams(geocode: Option[String], name: Option[String]): List[Feature] = synchronized(search(streams, geocode, name))

  def patchStreamMetadata(id: String, properties: JsObject): Option[Feature] = synchronized(patch(streams, id, properties))

  def deleteStream(id: String): Boolean = synchronized {
    datapoints.retain((_, d) => d.stream_id != id)
    streams.remove(id).isDefined
  }

  def updateStatisticsStream(id: String): Option[Feature] = synchronized {
    streams.get(id).map(refresh(streams, _, datapoints.values.filter(_.stream_id == id)
      .map(d => Stats(Some(d.start), Some(d.end), d.properties.keys.toSeq))))
  }

  def updateStatisticsSensor(id: String): Option[Feature] = synchronized {
    sensorStreams(id).map(own => refresh(sensors, sensors(id), own.flatMap(s => updateStatisticsStream(s.id)).map(_.stats)))
  }

  /** Every stream, then every sensor; answers how many sensors and streams were updated. */
  def updateStatisticsStreamSensor(): (Int, Int) = synchronized {
    (sensors.keys.toList.flatMap(updateStatisticsSensor).size, streams.size)
  }

  def addDatapoint(start: DateTime, end: DateTime, geometry: JsObject, properties: JsObject, stream_id: String): String =
    synchronized {
      val sensor_id = streams.get(stream_id).flatMap(_.sensor_id).getOrElse(bad(s"unknown stream_id: $stream_id"))
      val id = nextId("datapoint")
      datapoints(id) = Datapoint(id, start, end, geometry, properties, stream_id, sensor_id)
      id
    }

  def datapoint(id: String): Option[Datapoint] = synchronized(datapoints.get(id))

  def deleteDatapoint(id: String): Boolean = synchronized(datapoints.remove(id).isDefined)

  /** How many sensors, streams and datapoints there are. */
  def counts: (Int, Int, Int) = synchronized((sensors.size, streams.size, datapoints.size))

  /** Removes everything; answers the counts removed. */
  def deleteAll(): (Int, Int, Int) = synchronized {
    val removed = counts
    sensors.clear()
    streams.clear()
    datapoints.clear()
    removed
  }
}
