package AltaVia;

import java.time.LocalDate;

/** A calendar date: year, month (1 to 12) and day of the month. */
public final class DateInfo {
   private final LocalDate date;

   private DateInfo(LocalDate date) {
      this.date = date;
   }

   /** The given date. */
   public static DateInfo of(LocalDate date) {
      return new DateInfo(date);
   }

   /** Today, in this machine's time zone. */
   public static DateInfo now() {
      return new DateInfo(LocalDate.now());
   }

   public int getYear() {
      return date.getYear();
   }

   public int getMonth() {
      return date.getMonthValue();
   }

   public int getDay() {
      return date.getDayOfMonth();
   }
}
