package com.ixlerel.dev5820.app775610;

/**
 * A live stream's figures from its SHOUTcast-v1 status page ({@code /7.html}), whose body reads
 * "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,title".
 */
public class ShoutcastInfo {

    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    public int currentListeners;
    public int online;
    public int peakListeners;
    public int maxListeners;
    public int totalListeners;
    public int bitrate;
    private String name = "";

    /** The info that stands for "no figures". */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /**
     * Reads a status page, or returns null when it does not hold the seven fields. The title
     * may itself hold commas.
     */
    public static ShoutcastInfo parse(String html) {
        String body = html.replaceAll("(?s)<[^>]*>", "").trim();
        String[] fields = body.split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        ShoutcastInfo info = new ShoutcastInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.online = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.totalListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        info.name = fields[6].trim();
        return info;
    }

    /** The title of what the station plays, or an empty string. */
    public String getName() {
        return name;
    }
}
