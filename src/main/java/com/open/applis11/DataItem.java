/*
 * Holds one VPN server entry, either parsed from a comma-separated record or filled field by field
 * through its setters. DetailActivity rebuilds an entry from JSON with Gson, which matches JSON
 * keys to these private field names, so renaming a field changes which key it reads.
 */
package com.open.applis11;

public class DataItem {

    private int id;
    private String name;
    private String ip;
    private String protocal;
    private String score;
    private String ping;
    private String quality;
    private String countryLong;
    private String countryShort;
    private String numVpnSessions;
    private String upTime;
    private String totalUsers;
    private String totalTraffic;
    private String logtype;
    private String operator;
    private String profile;
    private String openVpnConfigDataBase64;
    private String data;

    public DataItem() {

    }

    /**
     * Parses one record that must split into exactly 15 comma-separated fields; a null string or
     * any other field count leaves every field null and id at 0.
     */
    public DataItem(String data) {
        if (data == null) return;
        try {
            String[] items = data.split(",");
            // String.split drops trailing empty strings, so a record whose last fields are blank
            // yields fewer than 15 parts and is rejected here.
            if (items.length != 15) return;

            // Field 5 is used for both the display name and countryLong: a record starting with
            // "srv1" whose field 5 is "Japan" gets the name "srv1 - Japan".
            this.name = items[0] + " - " + items[5];
            this.ip = items[1];
            this.protocal = "TCP(" + items[1] + ")";
            this.score = items[2];
            this.ping = items[3];
            this.quality = items[4];
            this.countryLong = items[5];
            this.countryShort = items[6];
            this.numVpnSessions = items[7];
            this.upTime = items[8];
            this.totalUsers = items[9];
            this.totalTraffic = items[10];
            this.logtype = items[11];
            this.operator = items[12];
            // Field 14 carries the Base64 text that DetailActivity.doImport decodes and writes out
            // as the .ovpn file.
            this.openVpnConfigDataBase64 = items[14];

        } catch (Exception e) {

        }

    }

    /**
     * data is set only through this setter; the parsing constructor does not fill it.
     */
    public void setData(String data) {
        this.data = data;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getProtocal() {
        return protocal;
    }

    public void setProtocal(String protocal) {
        this.protocal = protocal;
    }

    public String getQuality() {
        return quality;
    }

    public void setQuality(String quality) {
        this.quality = quality;
    }

    public String getPing() {
        return ping;
    }

    public void setPing(String ping) {
        this.ping = ping;
    }

    public String getData() {
        return data;
    }

    public String getProfile() {
        return profile;
    }

    public void setProfile(String profile) {
        this.profile = profile;
    }

    public String getOpenVpnConfigDataBase64() {
        return openVpnConfigDataBase64;
    }

    public void setOpenVpnConfigDataBase64(String openVpnConfigDataBase64) {
        this.openVpnConfigDataBase64 = openVpnConfigDataBase64;
    }

    public String getCountryShort() {
        return countryShort;
    }

    public void setCountryShort(String countryShort) {
        this.countryShort = countryShort;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getCountryLong() {
        return countryLong;
    }

    public void setCountryLong(String countryLong) {
        this.countryLong = countryLong;
    }

    public String getNumVpnSessions() {
        return numVpnSessions;
    }

    public void setNumVpnSessions(String numVpnSessions) {
        this.numVpnSessions = numVpnSessions;
    }

    public String getUpTime() {
        return upTime;
    }

    public void setUpTime(String upTime) {
        this.upTime = upTime;
    }

    public String getTotalTraffic() {
        return totalTraffic;
    }

    public void setTotalTraffic(String totalTraffic) {
        this.totalTraffic = totalTraffic;
    }

    public String getLogtype() {
        return logtype;
    }

    public void setLogtype(String logtype) {
        this.logtype = logtype;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public String getTotalUsers() {
        return totalUsers;
    }

    public void setTotalUsers(String totalUsers) {
        this.totalUsers = totalUsers;
    }

    public String getScore() {
        return score;
    }

    public void setScore(String score) {
        this.score = score;
    }

    /**
     * The parsing constructor never sets id, so it stays 0 unless setId or the JSON supplies it.
     */
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
