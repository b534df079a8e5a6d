/*
 * Shifts and converts dates and times against one time zone and one UTC offset, both fixed when
 * the object is built. Most public methods turn their input into a LocalDateTime at that offset.
 * The input can be a Date, Instant, ZonedDateTime, OffsetDateTime or the clock's current instant.
 * They pass it to the private getLocalDateTimeWithInterval, which truncates to the given unit and
 * then adds or subtracts the interval, and Date results go back to an instant with the same
 * offset. The remaining methods parse, format and count epoch seconds.
 */
package com.bralera.tools.autoconfigure.bean.common.date;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.Clock;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAccessor;
import java.util.Date;
import java.util.TimeZone;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import static java.lang.Math.abs;
import static java.time.temporal.ChronoUnit.DAYS;
import static java.time.temporal.ChronoUnit.MINUTES;
import static java.time.temporal.ChronoUnit.SECONDS;

/**
 * Class that used to add some intervals to given date
 */
public class DateProvider {

    private static final Logger logger = LogManager.getLogger(DateProvider.class);

    /**
     * Length of a day in seconds (24 × 60 × 60), used to reduce epoch seconds to a time of day.
     */
    public static final int SECONDS_PER_DAY = 86400;

    /**
     * At the time of initialization {@code DateProvider} will fetch system's time zone
     * and a time zone offset.
     */
    private ZoneId zoneId;
    /**
     * Taken from zoneId's rules once, in the constructor; every conversion between LocalDateTime
     * and an instant below uses this single value, even for instants where the zone's rules would
     * give another offset.
     */
    private ZoneOffset zoneOffset;

    /**
     * Clock instance for getting local time and ZoneId
     */
    private Clock clock;

    /**
     * Constructor that creates new instance of {@code DateProvider}
     * Time zone, offset, {@link #clock} instance will be fetched from system
     */
    public DateProvider() {
        this(ZoneId.systemDefault());
    }

    /**
     * Constructor that creates new instance of {@code DateProvider} with specified time zone instead of system one
     * @param zoneId - time zone
     */
    public DateProvider(ZoneId zoneId) {
        // Current local time of the system default zone, used only to choose which offset of the
        // target zone's rules applies at construction.
        var now = LocalDateTime.now();
        // A null zone falls back to the system default; zoneId must be set before the offset and
        // the clock, since both read it.
        if (zoneId != null) {
            this.zoneId = zoneId;
        } else {
            this.zoneId = ZoneId.systemDefault();
        }
        this.zoneOffset = this.zoneId.getRules().getOffset(now);
        this.clock = Clock.system(this.zoneId);
    }

    /**
     * Goes through the truncating path with a zero interval, so milliseconds are dropped:
     * 12:00:05.789 becomes 12:00:05.000.
     */
    public Date getNow() { return getDateTimeNowWithInterval(0, SECONDS); }

    /**
     * Truncates to the minute before adding one: 10:37:45 becomes 10:38:00.
     */
    public Date getDatetimePlusMinute(final Date date) { return getDateTimeWithInterval(date, 1, MINUTES); }

    public Date getStartOfDayYesterday() { return getStartOfDayNowWithInterval(-1, DAYS); }

    /**
     * Months count as 30 days each, so 2 gives local midnight 60 days from today and -1 gives
     * midnight 30 days back.
     */
    public Date getMonthStartOfDayWithInterval(Integer months) { return getStartOfDayNowWithInterval(months * 30, DAYS); }

    public Date getMonthStartOfDayWithInterval(Date date, Integer months) { return getStartOfDayWithInterval(date,months * 30,DAYS);}

    private Date getStartOfDayWithInterval(Date date, Integer interval, ChronoUnit chronoUnit){
        var instant = date.toInstant();
        // Converts with the fixed offset and drops the time of day before the shift, so the later
        // truncation by chronoUnit cannot move this midnight value.
        LocalDateTime localDateTime = LocalDateTime.ofEpochSecond(instant.getEpochSecond(), instant.getNano(), zoneOffset).toLocalDate().atStartOfDay();
        return getDateTimeWithInterval(localDateTime,interval,chronoUnit);
    }

    /**
     *
     * @param interval interval
     * @return Date with added or reduced interval
     */
    public Date getStartOfDayNowWithInterval(Integer interval, ChronoUnit chronoUnit) {
        // The clock's zone does not affect the instant; only zoneOffset decides which local date
        // counts as today.
        var instantNow = Instant.now(clock);
        var localDateTimeNow = LocalDateTime.ofEpochSecond(instantNow.getEpochSecond(), instantNow.getNano(), zoneOffset);
        var localDateTime = localDateTimeNow.toLocalDate().atStartOfDay();
        return getDateTimeWithInterval(localDateTime, interval, chronoUnit);
    }

    public Date getDateTimeNowWithInterval(Integer interval, ChronoUnit chronoUnit) {
        // The result returns to a Date through the same offset, so only the truncation and the
        // interval change the instant.
        return getDateTimeWithInterval(Instant.now(clock), interval, chronoUnit);
    }

    private Date getDateTimeWithInterval(Date date, Integer interval, ChronoUnit chronoUnit) {
        return getDateTimeWithInterval(date.toInstant(), interval, chronoUnit);
    }

    private Date getDateTimeWithInterval(Instant instant, Integer interval, ChronoUnit chronoUnit) {
        var localDateTime = LocalDateTime.ofEpochSecond(instant.getEpochSecond(), instant.getNano(), zoneOffset);
        return getDateTimeWithInterval(localDateTime, interval, chronoUnit);
    }

    public LocalDateTime getLocalDateTimeNowPlusMinute() {
        // Same rounding as getDatetimePlusMinute but returns the local value: 10:37:45 gives
        // 10:38:00.
        return getLocalDateTimeNowWithInterval(1, MINUTES);
    }

    public LocalDateTime getLocalStartOfDayWithInterval(Date date, Integer interval, ChronoUnit chronoUnit) {
        return getLocalStartOfDayWithInterval(date.toInstant(), interval, chronoUnit);
    }

    public LocalDateTime getLocalStartOfDayWithInterval(Instant instant, Integer interval, ChronoUnit chronoUnit) {
        // Midnight of the instant's local date at zoneOffset, then shifted; unlike the Date
        // variants the result carries no offset.
        var localDateTime = LocalDateTime.ofEpochSecond(instant.getEpochSecond(), instant.getNano(), zoneOffset).toLocalDate().atStartOfDay();
        return getLocalDateTimeWithInterval(localDateTime, interval, chronoUnit);
    }

    /**
     * @param interval interval
     * @return LocalDateTime with added or reduced interval
     */
    public LocalDateTime getLocalStartOfDayNowWithInterval(Integer interval, ChronoUnit chronoUnit) {
        var instantNow = Instant.now(clock);
        var localDateTimeNow = LocalDateTime.ofEpochSecond(instantNow.getEpochSecond(), instantNow.getNano(), zoneOffset);
        var localDateTime = localDateTimeNow.toLocalDate().atStartOfDay();
        return getLocalDateTimeWithInterval(localDateTime, interval, chronoUnit);
    }

    public LocalDateTime getLocalDateTimeNowWithInterval(Integer interval, ChronoUnit chronoUnit) {
        return getLocalDateTimeWithInterval(Instant.now(clock), interval, chronoUnit);
    }

    public LocalDateTime getLocalDateTimeWithInterval(Date date, Integer interval, ChronoUnit chronoUnit) {
        return getLocalDateTimeWithInterval(date.toInstant(), interval, chronoUnit);
    }

    public ZonedDateTime getZonedDateTimeWithInterval(ZonedDateTime zonedDateTime, Integer interval, ChronoUnit chronoUnit) {
        // Keeps only the input's local fields and attaches this provider's zoneId, so an input
        // from another zone is read as if its wall time were local here.
        return ZonedDateTime.of(getLocalDateTimeWithInterval(zonedDateTime.toLocalDateTime(), interval, chronoUnit), zoneId);
    }

    public OffsetDateTime getOffsetDateTimeWithInterval(LocalDateTime localDateTime, Integer interval, ChronoUnit chronoUnit) {
        return OffsetDateTime.of(getLocalDateTimeWithInterval(localDateTime, interval, chronoUnit), zoneOffset);
    }

    public OffsetDateTime getOffsetDateTimeWithInterval(OffsetDateTime offsetDateTime, Integer interval, ChronoUnit chronoUnit) {
        // The input's own offset is discarded: 10:00+05:00 with a zero HOURS interval becomes
        // 10:00 at zoneOffset, a different instant unless the two offsets match.
        return OffsetDateTime.of(getLocalDateTimeWithInterval(offsetDateTime.toLocalDateTime(), interval, chronoUnit), zoneOffset);
    }

    public OffsetDateTime getOffsetDateTime(Instant instant) {
        // Local fields come from zoneId's rules for that instant while the attached offset is the
        // fixed zoneOffset; they agree only when the zone's offset at that instant equals the one
        // taken at construction.
        return getOffsetDateTime(LocalDateTime.ofInstant(instant, zoneId));
    }

    public OffsetDateTime getOffsetDateTime(LocalDateTime localDateTime) {
        return OffsetDateTime.of(localDateTime, zoneOffset);
    }

    public LocalDateTime getLocalDateTimeWithInterval(Instant instant, Integer interval, ChronoUnit chronoUnit) {
        var localDateTime = LocalDateTime.ofEpochSecond(instant.getEpochSecond(), instant.getNano(), zoneOffset);
        return getLocalDateTimeWithInterval(localDateTime, interval, chronoUnit);
    }

    public LocalDateTime getLocalDateTimeWithInterval(Instant instant, Integer interval, ChronoUnit chronoUnit, ZoneOffset zoneOffset) {
        // The parameter shadows the field, so this overload converts with the caller's offset
        // instead of zoneOffset.
        var localDateTime = LocalDateTime.ofEpochSecond(instant.getEpochSecond(), instant.getNano(), zoneOffset);
        return getLocalDateTimeWithInterval(localDateTime, interval, chronoUnit);
    }

    public OffsetDateTime toOffsetDateTime(String value, String pattern) {
        // The pattern must yield a full date; any time of day in the text is not used and the
        // result is local midnight at zoneOffset.
        return OffsetDateTime.of(LocalDate.parse(value, DateTimeFormatter.ofPattern(pattern)).atStartOfDay(), zoneOffset);
    }

    public LocalDateTime toLocalDateTime(String value, String pattern) {
        return LocalDateTime.parse(value, DateTimeFormatter.ofPattern(pattern));
    }

    public LocalDate toLocalDate(String value, String pattern) {
        return LocalDate.parse(value, DateTimeFormatter.ofPattern(pattern));
    }

    public LocalDate toLocalDate(final Long timeStamp) {
        // Reads the value as epoch milliseconds and takes the calendar date in zoneId; a null
        // value fails on unboxing.
        return Instant.ofEpochMilli(timeStamp).atZone(zoneId).toLocalDate();
    }

    public Date toDate(OffsetDateTime offsetDateTime) {
        return Date.from(offsetDateTime.toInstant());
    }

    public String format(TemporalAccessor temporal, String pattern) {
        return DateTimeFormatter.ofPattern(pattern).format(temporal);
    }

    public String format(Timestamp timestamp, String pattern) {
        // Callers holding a Timestamp reach this overload, which formats in the JVM default time
        // zone, while the Date overload below formats in UTC.
        return new SimpleDateFormat(pattern).format(timestamp);
    }

    public String format(final Date date, final String pattern) {
        final var simpleDateFormat = new SimpleDateFormat(pattern);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return simpleDateFormat.format(date);
    }

    public Long convertLocalDateTimeToUTC(LocalDateTime localDateTime){
        // The local value is placed in zoneId with its full rules, so the offset valid on that
        // date applies rather than the fixed zoneOffset; the result is epoch milliseconds.
        final var dateTimeInCurrentZone = localDateTime.atZone(zoneId);
        final var dateTimeInUTC = dateTimeInCurrentZone.withZoneSameInstant(ZoneOffset.UTC);
        return dateTimeInUTC.toInstant().toEpochMilli();
    }

    public int getYear(String date) {
        // Expects the ISO yyyy-MM-dd form; other text throws DateTimeParseException.
        return LocalDate.parse(date).getYear();
    }

    public Date getNowTimeForTimeSlot(int timeSlot){
        // Goes back twice timeSlot in seconds from the system time: a timeSlot of 30 gives a Date
        // 60 seconds before now.
        return new Date(System.currentTimeMillis() - timeSlot * 2 * 1000L);
    }

    public int getSecondsForToday(){
        final var now = getNow();
        return getSecondsOnDate(now);
    }

    public int getSecondsOnDate(Date date){
        // Remainder of epoch seconds by one day, which is the time of day in UTC, not in zoneId:
        // 90000 epoch seconds gives 3600.
        return (int) (getSeconds(date) % SECONDS_PER_DAY);
    }

    public long getNowSeconds(){
        return getSeconds(getNow());
    }

    public long getSeconds(Date date){
        return date.getTime() / 1000L;
    }

    private Date getDateTimeWithInterval(LocalDateTime localDateTime, Integer interval, ChronoUnit chronoUnit) {
        // Converting back with the same zoneOffset used on the way in keeps the round trip
        // consistent.
        return Date.from(getLocalDateTimeWithInterval(localDateTime, interval, chronoUnit).toInstant(zoneOffset));
    }

    private LocalDateTime getLocalDateTimeWithInterval(LocalDateTime localDateTime, Integer interval, ChronoUnit chronoUnit) {
        // Truncation comes first, so even a zero interval rounds down to the unit; truncatedTo
        // throws for units longer than a day, such as MONTHS.
        var roundedLocalDateTime = localDateTime.truncatedTo(chronoUnit);
        // A null interval fails here on unboxing; the sign chooses plus or minus and abs supplies
        // the amount.
        if (interval > 0) {
            return switch (chronoUnit) {
                case DAYS -> roundedLocalDateTime.plusDays(abs(interval));
                case HOURS -> roundedLocalDateTime.plusHours(abs(interval));
                case MINUTES -> roundedLocalDateTime.plusMinutes(abs(interval));
                case SECONDS -> roundedLocalDateTime.plusSeconds(abs(interval));
                // Units without a case, such as MILLIS, return the truncated value with no shift.
                default -> roundedLocalDateTime;
            };
        } else if (interval < 0) {
            return switch (chronoUnit) {
                case DAYS -> roundedLocalDateTime.minusDays(abs(interval));
                case HOURS -> roundedLocalDateTime.minusHours(abs(interval));
                case MINUTES -> roundedLocalDateTime.minusMinutes(abs(interval));
                case SECONDS -> roundedLocalDateTime.minusSeconds(abs(interval));
                default -> roundedLocalDateTime;
            };
        } else {
            return roundedLocalDateTime;
        }
    }

}
