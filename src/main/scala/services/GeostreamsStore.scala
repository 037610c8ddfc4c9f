/*
 * Holds sensors, streams and datapoints in insertion-ordered maps and answers the queries the API
 * makes, with each public operation running under this object's monitor. A stream points to a
 * sensor and a datapoint to a stream. The sensor id is copied onto each datapoint when it is
 * added, so filters need no join, and deletion cascades from sensor to streams to datapoints.
 * Stats on sensors and streams change only through the updateStatistics calls, not on insert.
 * Datapoint searches go through select and answer, and their serialized answers are cached by
 * query until invalidate removes them.
 */
package services

import org.joda.time.DateTime
import org.joda.time.format.{DateTimeFormat, ISODateTimeFormat}
import play.api.libs.Codecs
import play.api.libs.json._
import scala.collection.mutable

/**
 * Sensors, their streams and the streams' datapoints, kept in memory. Every public member
 * synchronizes on this object, so concurrent requests see one consistent store.
 */
object GeostreamsStore {

  /**
   * Summarizes datapoints as the earliest start, the latest end and the sorted distinct property
   * names; all three stay empty until an update call computes them.
   */
  case class Stats(start: Option[DateTime] = None, end: Option[DateTime] = None, parameters: Seq[String] = Nil)

  /** A sensor, or a stream when sensor_id names the sensor it belongs to. */
  case class Feature(id: String, name: String, geometry: JsObject, properties: JsObject,
                     sensor_id: Option[String] = None, stats: Stats = Stats())

  /**
   * sensor_id copies the owning stream's sensor and is fixed when the datapoint is added.
   */
  case class Datapoint(id: String, start: DateTime, end: DateTime, geometry: JsObject, properties: JsObject,
                       stream_id: String, sensor_id: String)

  /**
   * One counter per kind, so a sensor, a stream and a datapoint can all have id "1". Nothing here
   * resets the counters, including deleteAll.
   */
  private val ids = mutable.Map[String, Long]().withDefaultValue(0L)
  private val sensors, streams = mutable.LinkedHashMap[String, Feature]()
  private val datapoints = mutable.LinkedHashMap[String, Datapoint]()
  /**
   * Keyed by the MD5 of the query, and holding the query JSON, the answer body and its content
   * type.
   */
  private val cache = mutable.LinkedHashMap[String, (JsObject, String, String)]()

  /**
   * Every validation failure goes through here, and the API's checked turns it into a 400 carrying
   * this message.
   */
  def bad(message: String): Nothing = throw new IllegalArgumentException(message)

  /**
   * Parses ISO 8601 in UTC, so "2020-06-01" means midnight UTC; any unparsable text becomes bad.
   */
  def time(value: String): DateTime =
    try ISODateTimeFormat.dateTimeParser.withZoneUTC.parseDateTime(value)
    catch { case _: IllegalArgumentException => bad(s"bad time: $value") }

  /**
   * Prints with milliseconds in UTC, as in 2020-03-01T00:00:00.000Z.
   */
  def iso(time: DateTime): String = ISODateTimeFormat.dateTime.withZoneUTC.print(time)

  /** The first [longitude, latitude(, depth)] in the geometry's coordinates; depth is 0 when missing. */
  def position(geometry: JsValue): Option[(Double, Double, Double)] = {
    // Descends through nested arrays by their first element. [[[1,2],[3,4]]] gives (1,2,0),
    // [-88.2,40.1,6] gives depth 6, and an empty or non-numeric array gives None.
    def first(coordinates: JsValue): Option[(Double, Double, Double)] = coordinates match {
      case JsArray(JsNumber(lon) +: JsNumber(lat) +: rest) =>
        Some((lon.toDouble, lat.toDouble, rest.headOption.collect { case JsNumber(depth) => depth.toDouble }.getOrElse(0.0)))
      case JsArray(items) => items.headOption.flatMap(first)
      case _ => None
    }
    first(geometry \ "coordinates")
  }

  /** Whether a position lies inside the polygon "lat,lon,lat,lon,lat,lon[,...]" (ray casting); all do without one. */
  def within(geocode: Option[String]): JsValue => Boolean = geocode.fold((_: JsValue) => true) { code =>
    // The geocode is parsed and checked once, when the filter is built, so a bad geocode fails the
    // query even when there is nothing to filter.
    val numbers = try code.split(",").map(_.trim.toDouble) catch { case _: NumberFormatException => bad(s"bad geocode: $code") }
    // Requires at least three corners and complete pairs; "1,2,3" fails both checks.
    if (numbers.length < 6 || numbers.length % 2 != 0) bad(s"bad geocode: $code")
    // Corners are kept as (lat, lon), while position yields (lon, lat, depth).
    val corners = numbers.grouped(2).map { case Array(lat, lon) => (lat, lon) }.toIndexedSeq
    geometry => position(geometry).exists { case (lon, lat, _) =>
      // Counts the polygon edges crossed by a ray from the point toward larger longitude, and an
      // odd count means inside. The straddle test runs first, so an edge with equal latitudes is
      // skipped before its division. For example, take corners (39,-90), (42,-90), (40,-85) and a
      // point at lat 40.1, lon -88.2. The first two edges straddle 40.1 and cross it at lon -90
      // and -85.25. Only -85.25 lies east of -88.2, which gives one crossing, so the point is
      // inside.
      corners.indices.count { i =>
        // The modulo closes the polygon by pairing the last corner with the first.
        val ((lat1, lon1), (lat2, lon2)) = (corners(i), corners((i + 1) % corners.size))
        (lat1 > lat) != (lat2 > lat) && lon < (lon2 - lon1) * (lat - lat1) / (lat2 - lat1) + lon1
      } % 2 == 1
    }
  }

  def json(feature: Feature): JsObject = {
    // Sensors have no sensor_id and name their time span min_start_time/max_end_time, while
    // streams use start_time/end_time.
    val (start, end) = if (feature.sensor_id.isEmpty) ("min_start_time", "max_end_time") else ("start_time", "end_time")
    // Unset stats serialize as null, and sensor_id appears only for streams.
    Json.obj("id" -> feature.id, "name" -> feature.name) ++
      feature.sensor_id.fold(Json.obj())(id => Json.obj("sensor_id" -> id)) ++
      Json.obj("type" -> "Feature", "geometry" -> feature.geometry, "properties" -> feature.properties,
        start -> feature.stats.start.map(iso), end -> feature.stats.end.map(iso), "parameters" -> feature.stats.parameters)
  }

  def json(datapoint: Datapoint): JsObject = Json.obj("id" -> datapoint.id, "start_time" -> iso(datapoint.start),
    "end_time" -> iso(datapoint.end), "type" -> "Feature", "geometry" -> datapoint.geometry,
    "properties" -> datapoint.properties, "stream_id" -> datapoint.stream_id, "sensor_id" -> datapoint.sensor_id)

  private def nextId(kind: String): String = {
    // withDefaultValue makes the first increment read 0, so ids start at "1".
    ids(kind) += 1
    ids(kind).toString
  }

  private def add(table: mutable.Map[String, Feature], kind: String, feature: String => Feature): String = {
    val id = nextId(kind)
    // The feature is built from the fresh id, which the caller gets back.
    table(id) = feature(id)
    id
  }

  private def search(table: mutable.Map[String, Feature], geocode: Option[String], name: Option[String]) = {
    val inside = within(geocode)
    // When given, name must match exactly and the geometry must fall inside the geocode polygon;
    // results keep insertion order.
    table.values.filter(f => name.forall(_ == f.name) && inside(f.geometry)).toList
  }

  private def patch(table: mutable.Map[String, Feature], id: String, properties: JsObject) =
    table.get(id).map { f =>
      // Shallow merge in which keys in the patch replace existing ones and the others stay:
      // {"a":1,"b":2} patched with {"b":3} gives {"a":1,"b":3}.
      table(id) = f.copy(properties = f.properties ++ properties)
      table(id)
    }

  private def refresh(table: mutable.Map[String, Feature], feature: Feature, parts: Iterable[Stats]) = {
    // Takes the earliest start, the latest end and the sorted union of parameter names; with no
    // parts, the stats reset to None, None and Nil.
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
    // Gives None for an unknown sensor and Some(Nil) for a sensor with no streams, so callers can
    // tell the two apart.
    synchronized(sensors.get(id).map(_ => streams.values.filter(_.sensor_id.contains(id)).toList))

  def deleteSensor(id: String): Boolean = synchronized {
    // Removes each of the sensor's streams, with their datapoints, before the sensor itself. The
    // nested synchronized calls reenter the monitor already held.
    sensorStreams(id).toList.flatten.foreach(s => deleteStream(s.id))
    sensors.remove(id).isDefined
  }

  def createStream(name: String, sensor_id: String, geometry: JsObject, properties: JsObject): String = synchronized {
    // A stream must belong to an existing sensor.
    if (!sensors.contains(sensor_id)) bad(s"unknown sensor_id: $sensor_id")
    add(streams, "stream", Feature(_, name, geometry, properties, Some(sensor_id)))
  }

  def stream(id: String): Option[Feature] = synchronized(streams.get(id))

  def searchStreams(geocode: Option[String], name: Option[String]): List[Feature] = synchronized(search(streams, geocode, name))

  def patchStreamMetadata(id: String, properties: JsObject): Option[Feature] = synchronized(patch(streams, id, properties))

  def deleteStream(id: String): Boolean = synchronized {
    // Drops the stream's datapoints even when the stream id is unknown; the answer only reports
    // whether the stream existed.
    datapoints.retain((_, d) => d.stream_id != id)
    streams.remove(id).isDefined
  }

  def updateStatisticsStream(id: String): Option[Feature] = synchronized {
    // Stats come from the stream's own datapoints, and every property key, string or number,
    // counts as a parameter.
    streams.get(id).map(refresh(streams, _, datapoints.values.filter(_.stream_id == id)
      .map(d => Stats(Some(d.start), Some(d.end), d.properties.keys.toSeq))))
  }

  def updateStatisticsSensor(id: String): Option[Feature] = synchronized {
    // Each of the sensor's streams is refreshed first, and the sensor's stats are then merged from
    // theirs. sensors(id) cannot fail, because sensorStreams returns Some only for a known sensor.
    sensorStreams(id).map(own => refresh(sensors, sensors(id), own.flatMap(s => updateStatisticsStream(s.id)).map(_.stats)))
  }

  /** Every stream, then every sensor; answers how many sensors and streams were updated. */
  def updateStatisticsStreamSensor(): (Int, Int) = synchronized {
    (sensors.keys.toList.flatMap(updateStatisticsSensor).size, streams.size)
  }

  def addDatapoint(start: DateTime, end: DateTime, geometry: JsObject, properties: JsObject, stream_id: String,
                   invalidateCache: Boolean): String = synchronized {
    // The stream must exist, and its sensor is copied onto the datapoint.
    val sensor_id = streams.get(stream_id).flatMap(_.sensor_id).getOrElse(bad(s"unknown stream_id: $stream_id"))
    val id = nextId("datapoint")
    datapoints(id) = Datapoint(id, start, end, geometry, properties, stream_id, sensor_id)
    // Drops kept answers that named this sensor or stream, or named neither, so later searches see
    // the new datapoint. With invalidateCache false, those answers go on being returned unchanged.
    if (invalidateCache) invalidate(Some(sensor_id), Some(stream_id))
    id
  }

  def datapoint(id: String): Option[Datapoint] = synchronized(datapoints.get(id))

  def deleteDatapoint(id: String): Boolean = synchronized(datapoints.remove(id).isDefined)

  private def select(since: Option[String], until: Option[String], geocode: Option[String], stream_id: Option[String],
                     sensor_id: Option[String], sources: List[String], attributes: List[String]) = {
    // since and until are parsed once per query, so a bad time fails even a search with no
    // datapoints.
    val (from, to, inside) = (since.map(time), until.map(time), within(geocode))
    // The result is ordered by start time, and sortBy is stable, so equal starts keep insertion
    // order.
    datapoints.values.filter { d =>
      // Bounds are inclusive: start at or after since, and end at or before until. sources matches
      // the string property "source", and attributes keeps datapoints that have any of the named
      // keys.
      from.forall(!d.start.isBefore(_)) && to.forall(!d.end.isAfter(_)) && inside(d.geometry) &&
        stream_id.forall(_ == d.stream_id) && sensor_id.forall(_ == d.sensor_id) &&
        (sources.isEmpty || (d.properties \ "source").asOpt[String].exists(sources.contains)) &&
        (attributes.isEmpty || attributes.exists(d.properties.keys))
    }.map { d =>
      // Then trims properties to the requested attributes, so attributes=ph turns
      // {"temp":20,"ph":7,...} into {"ph":7}.
      if (attributes.isEmpty) d else d.copy(properties = JsObject(d.properties.fields.filter(f => attributes.contains(f._1))))
    }.toList.sortBy(_.start.getMillis)
  }

  /** The numeric values of each attribute, against start_time in years of 365.25 days. */
  private def numeric(found: Seq[Datapoint]) =
    (for (d <- found; (name, JsNumber(value)) <- d.properties.fields)
      yield name -> (d.start.getMillis / (365.25 * 24 * 3600 * 1000), value.toDouble)).groupBy(_._1).toSeq.sortBy(_._1)
      .map { case (name, points) => name -> points.map(_._2) }

  private def averages(found: Seq[Datapoint]) =
    // Mean per numeric attribute; numeric skips string values such as source. Temps 10 and 20
    // average 15.0.
    JsObject(numeric(found).map { case (name, points) => name -> Json.toJson(points.map(_._2).sum / points.size) })

  /** The least-squares slope per year of each attribute seen at two or more times. */
  private def trends(found: Seq[Datapoint]) = JsObject(numeric(found).collect {
    // Needs two distinct times, or the slope's denominator would be zero; an attribute read at one
    // time only, like ph in a single reading, is left out.
    case (name, points) if points.map(_._1).distinct.size > 1 =>
      val (x, y) = (points.map(_._1).sum / points.size, points.map(_._2).sum / points.size)
      // Least-squares slope Σ(dx·dy)/Σ(dx²) in units per year. A rise from 10 to 20 over 184 days
      // gives 10/(184/365.25) ≈ 19.85.
      name -> Json.toJson(points.map(p => (p._1 - x) * (p._2 - y)).sum / points.map(p => (p._1 - x) * (p._1 - x)).sum)
  })

  private def csv(header: Seq[String], rows: Seq[(Seq[String], JsObject)]): String = {
    // After the fixed header, the attribute columns are the sorted union of all rows' keys.
    val names = rows.flatMap(_._2.keys).distinct.sorted
    // Quotes a value that contains a comma, quote, CR or LF, and doubles its quotes, so a, "b"
    // becomes "a, ""b""".
    def field(value: String) = if (value.exists(",\"\r\n".contains(_))) "\"" + value.replace("\"", "\"\"") + "\"" else value
    ((header ++ names) +: rows.map { case (values, attributes) =>
      // A row missing an attribute gets an empty cell. Strings go in raw and other values as JSON
      // text, so the double 7.0 prints as 7.0.
      values ++ names.map(name => attributes \ name match {
        case JsString(text) => text
        case _: JsUndefined => ""
        case other => Json.stringify(other)
      })
    }).map(_.map(field).mkString(",")).mkString("", "\n", "\n")
  }

  /**
   * The datapoints, or per sensor their averages or trends, as JSON or CSV; answers the body and its content type.
   * Each answer is kept in the cache under the MD5 of its query, which is then answered from there.
   */
  def searchDatapoints(operator: String, since: Option[String], until: Option[String], geocode: Option[String],
                       stream_id: Option[String], sensor_id: Option[String], sources: List[String],
                       attributes: List[String], format: String, semi: Option[String]): (String, String) = synchronized {
    // Every parameter goes into the key in a fixed order. Identical requests therefore share an
    // entry, while sources=x&sources=y and sources=y&sources=x give distinct ones.
    val query = Json.obj("operator" -> operator, "since" -> since, "until" -> until, "geocode" -> geocode,
      "stream_id" -> stream_id, "sensor_id" -> sensor_id, "sources" -> sources, "attributes" -> attributes,
      "format" -> format, "semi" -> semi)
    // On a hit, the kept body is returned without recomputing, so datapoints added since stay
    // invisible until invalidate runs. If answer throws, nothing is stored.
    val (_, body, contentType) = cache.getOrElseUpdate(Codecs.md5(Json.stringify(query).getBytes("UTF-8")), {
      val (body, contentType) = answer(operator, since, until, geocode, stream_id, sensor_id, sources, attributes, format, semi)
      (query, body, contentType)
    })
    (body, contentType)
  }

  private def answer(operator: String, since: Option[String], until: Option[String], geocode: Option[String],
                     stream_id: Option[String], sensor_id: Option[String], sources: List[String],
                     attributes: List[String], format: String, semi: Option[String]) = {
    // Checked before selecting, so a bad format or semi fails even when there are no datapoints.
    if (format != "json" && format != "csv") bad(s"bad format: $format")
    // semi keeps datapoints that start in January–June ("first") or July–December ("second"), by
    // the month of their UTC start.
    val months = semi.map { case "first" => 1 to 6 case "second" => 7 to 12 case other => bad(s"bad semi: $other") }
    val found = select(since, until, geocode, stream_id, sensor_id, sources, attributes)
      .filter(d => months.forall(_.contains(d.start.getMonthOfYear)))
    // Lazy, so plain listings skip the grouping. Sensors are ordered by numeric id, so "10"
    // follows "9", and any operator other than "averages" gives trends.
    lazy val perSensor = found.groupBy(_.sensor_id).toList.sortBy(_._1.toLong).map { case (id, own) =>
      if (operator == "averages") Json.obj("sensor_id" -> id, "count" -> own.size, "averages" -> averages(own))
      else Json.obj("sensor_id" -> id, "trends" -> trends(own))
    }
    // Operator "" lists the datapoints themselves; otherwise the answer is the per-sensor
    // summaries, which in CSV become one row per sensor with a column per attribute, as in
    // sensor_id,ph,temp.
    if (format == "json") (Json.stringify(Json.toJson(if (operator == "") found.map(json) else perSensor)), "application/json")
    else if (operator == "") (csv(Seq("id", "start_time", "end_time", "stream_id", "sensor_id", "longitude", "latitude", "depth"),
      found.map { d =>
        // Relies on the geometry having coordinates, which the API's geometry check requires of
        // each datapoint it adds.
        val (lon, lat, depth) = position(d.geometry).get
        (Seq(d.id, iso(d.start), iso(d.end), d.stream_id, d.sensor_id, lon.toString, lat.toString, depth.toString), d.properties)
      }), "text/csv")
    else (csv(Seq("sensor_id"), perSensor.map(o => (Seq((o \ "sensor_id").as[String]), (o \ operator).as[JsObject]))), "text/csv")
  }

  /** The datapoints binned by the period of their start_time and by depth, with each bin's averages. */
  def binDatapoints(time: String, depth: Double, raw: Boolean, since: Option[String], until: Option[String],
                    geocode: Option[String], stream_id: Option[String], sensor_id: Option[String],
                    sources: List[String], attributes: List[String]): JsArray = synchronized {
    // Maps the unit to a UTC date pattern whose printed text becomes the bin's label; an unknown
    // unit such as week gives a 400.
    val period = Map("year" -> "yyyy", "month" -> "yyyy-MM", "day" -> "yyyy-MM-dd", "hour" -> "yyyy-MM-dd'T'HH")
      .get(time).map(DateTimeFormat.forPattern(_).withZoneUTC).getOrElse(bad(s"bad time unit: $time"))
    // Checked before binning, because each depth is divided by this width.
    if (depth <= 0) bad(s"bad depth: $depth")
    // Bins by period label and lower depth bound: with width 5, depths 1 and 6 fall into 0.0 and
    // 5.0, and a missing depth counts as 0.
    val bins = select(since, until, geocode, stream_id, sensor_id, sources, attributes)
      .groupBy(d => (period.print(d.start), math.floor(position(d.geometry).get._3 / depth) * depth))
    // Zero-padded labels sort chronologically as strings, and bins with the same label then sort
    // by depth.
    JsArray(bins.toList.sortBy(_._1).map { case ((start, low), found) =>
      // raw adds each bin's datapoints in full.
      Json.obj("time" -> start, "depth" -> low, "count" -> found.size, "averages" -> averages(found)) ++
        (if (raw) Json.obj("datapoints" -> found.map(json)) else Json.obj())
    })
  }

  /**
   * Lists entries in insertion order with their query, but not their body.
   */
  def cacheList: JsArray = synchronized(JsArray(cache.toList.map { case (id, (query, _, _)) => Json.obj("id" -> id, "query" -> query) }))

  /** The kept answer's body and content type. */
  def cached(id: String): Option[(String, String)] = synchronized(cache.get(id).map(entry => (entry._2, entry._3)))

  /**
   * With neither id, drops every entry; else those whose query named that sensor_id or stream_id, and those whose
   * query named neither. Answers how many went.
   */
  def invalidate(sensor_id: Option[String], stream_id: Option[String]): Int = synchronized {
    // Keys are collected first and removed afterwards, and only the removed ones are counted. With
    // stream_id=1, a query naming stream_id=1 and a query naming neither id both go, while one
    // naming only sensor_id=1 stays.
    val gone = cache.filter { case (_, (query, _, _)) =>
      val (sensor, stream) = ((query \ "sensor_id").asOpt[String], (query \ "stream_id").asOpt[String])
      sensor_id.isEmpty && stream_id.isEmpty || sensor.isEmpty && stream.isEmpty ||
        sensor.exists(sensor_id.contains) || stream.exists(stream_id.contains)
    }.keys.toList
    cache --= gone
    gone.size
  }

  /** How many sensors, streams and datapoints there are. */
  def counts: (Int, Int, Int) = synchronized((sensors.size, streams.size, datapoints.size))

  /** Removes everything; answers the counts removed. */
  def deleteAll(): (Int, Int, Int) = synchronized {
    val removed = counts
    sensors.clear()
    streams.clear()
    datapoints.clear()
    // The cache is cleared too, so no kept answer outlives the data it was built from.
    cache.clear()
    removed
  }
}
