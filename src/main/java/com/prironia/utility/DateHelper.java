/*
 * Turns one stored Date into a short label relative to the current time. Today's or future moments
 * get a clock time, earlier days a weekday name or month and day, and earlier years a full date.
 * Both methods compare calendar fields read through the deprecated Date getters in the device time
 * zone. They check year, then month, then day of month, so a gap that crosses a year or month
 * boundary is judged by which field changed, not by elapsed days. The Date and Context are fixed
 * at construction.
 */
package com.prironia.utility;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateHelper {
    Date date;
    Context context;
    public DateHelper(Date date,Context context){
         this.date=date;
         this.context= context;
    }
    /**
     * The year check comes first, so a date from the previous calendar year shows the full date
     * even if it is only a day old; within the same month, the day-of-month difference picks the
     * label.
     */
    public  String getFormatteddate(){
        long observerTime=System.currentTimeMillis();
        Date curdate=new Date(observerTime);
        int day=0;

        if (curdate.after(date)){
         day= curdate.getDate()-date.getDate();
         int month= curdate.getMonth()-date.getMonth();
         int year= curdate.getYear()-date.getYear();
            String format;
            if (year>0){
                format=  "MMM dd, yyyy";
                SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.US);
               return formatter.format(date) ;
            }else if (month>0){
                format=  "MMM dd";
                SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.US);
                return formatter.format(date) ;
            }else {
                // A gap of 1 to 7 days gives the weekday name. getDay counts 0 for Sunday, so
                // adding 1 maps it onto cases 1 to 7; a date that fell on a Friday has getDay 5
                // and returns "Friday".
                if (day>0&&day<8){
                    int currentday=(date.getDay()+1);
                    String name="";
                    switch (currentday){
                        case 1: name= "Sunday" ;
                            break;
                        case 2: name= "Monday" ;
                            break;
                        case 3: name= "Tuesday" ;
                            break;
                        case 4: name= "Wednesday" ;
                            break;
                        case 5: name= "Thursday" ;
                            break;
                        case 6: name= "Friday" ;
                            break;
                        case 7: name= "Saturday" ;
                            break;
                    }
                    return name;

                }else if(day<1){
                    format=  "hh:mm aa";
                    SimpleDateFormat formatter = new SimpleDateFormat(format,Locale.US);

                    return  formatter.format(date).toUpperCase();

                }else if (day>1){
                    format=  "MMM dd";
                    SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.US);
                    return formatter.format(date) ;

                }
            }




        }else {
            // Date.after is strict, so a date equal to now or later is never treated as past and
            // shows just the time.
            String format=  "hh:mm aa";
            SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.US);


            return formatter.format(date).toUpperCase() ;

        }

        return "";
    }

    /**
     * Uses the same decision order as getFormatteddate but has no weekday branch: any earlier day
     * in the current month shows as month and day.
     */
    public  String messageFormat(){
        long observerTime=System.currentTimeMillis();
        Date curdate=new Date(observerTime);
        int day=0;

        if (curdate.after(date)){
            day= curdate.getDate()-date.getDate();
            int month= curdate.getMonth()-date.getMonth();
            int year= curdate.getYear()-date.getYear();
            String format;
            if (year>0){
                format=  "MMM dd, yyyy";
                SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.US);
                return formatter.format(date) ;
            }else if (month>0){
                format=  "MMM dd";
                SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.US);
                return formatter.format(date) ;
            }else {
                if(day<1){
                    format=  "hh:mm aa";
                    SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.US);

                    return  formatter.format(date).toUpperCase();

                }else {
                    format=  "MMM dd";
                    SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.US);
                    return formatter.format(date) ;

                }
            }




        }else {
            String format=  "hh:mm aa";
            SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.US);


            return formatter.format(date).toUpperCase() ;

        }
    }

}
