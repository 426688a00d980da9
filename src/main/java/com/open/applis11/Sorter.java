/*
 * Orders DataItems by the key named in a case-insensitive order string: nosort by ascending id,
 * sortbycountry by country name, sortbyping lowest first, sortbyscore and sortbyspeed highest
 * first; any other string compares every pair as equal.
 */
package com.open.applis11;

import java.util.Comparator;

public class Sorter implements Comparator<DataItem>{

    String order = "nosort";
    public Sorter(String order) {
        this.order = order;
    }

    public int compare(DataItem o1, DataItem o2) {
        int ret = 0;
        if (this.order.equalsIgnoreCase("nosort")) {
            int int1 = o1.getId();
            int int2 = o2.getId();
            if(int1 < int2){
                ret = -1;
            }else if(int1 > int2){
                ret = 1;
            } else{
                ret = 0;
            }
        } else if (this.order.equalsIgnoreCase("sortbycountry")) {
            String str1 = o1.getCountryLong();
            String str2 = o2.getCountryLong();
            // Case-insensitive first, then case-sensitive to break ties, so names differing only
            // in case still get a fixed order.
            ret = String.CASE_INSENSITIVE_ORDER.compare(str1, str2);
            if (ret == 0) {
                ret = str1.compareTo(str2);
            }
        } else if (this.order.equalsIgnoreCase("sortbyping")) {
            // Values that do not parse become -1 through getInt, so they come first here.
            int int1 = getInt(o1.getPing());
            int int2 = getInt(o2.getPing());

            if(int1 < int2) {
                ret = -1;
            }
            else if(int1 > int2){
                ret = 1;
            } else{
                ret = 0;
            }

        } else if (this.order.equalsIgnoreCase("sortbyscore")) {
            int int1 = getInt(o1.getScore());
            int int2 = getInt(o2.getScore());
            // Results are reversed so higher values come first: scores 10 and 5 give -1, placing
            // 10 ahead; unparsable values (-1) end up last.
            if(int1 < int2){
                ret = 1;
            }else if(int1 > int2){
                ret = -1;
            } else{
                ret = 0;
            }
        } else if (this.order.equalsIgnoreCase("sortbyspeed")) {
            int int1 = getInt(o1.getQuality());
            int int2 = getInt(o2.getQuality());
            if(int1 < int2){
                ret = 1;
            }else if(int1 > int2){
                ret = -1;
            } else{
                ret = 0;
            }
        }

        return ret;
    }

    /**
     * Returns -1 for null or non-numeric text, because the exception parseInt throws is swallowed.
     */
    private int getInt(String data) {
        int ret = -1;
        try {
            ret = Integer.parseInt(data);
        } catch (Exception e) {

        }
        return ret;
    }
}
