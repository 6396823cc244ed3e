package com.torlatra.torrent.prof;

/**
 * Chooses what a team message shows. When message is non-null, its text and messageLink are used;
 * otherwise the fixed "Team Message" label and defaultLink are used.
 */
class TeamMessageInfo {
    String name;
    String message;
    String messageLink;
    String defaultLink;
    String detail;
    String label;

    public String getDisplayText()
    {
        return hasMessage() ? message : getTeamMessageLabel();
    }

    public String getDetail()
    {
        return detail;
    }

    public String getLink()
    {
        return hasMessage() ? messageLink : defaultLink;
    }

    static String getTeamMessageLabel()
    {
        return "Team Message";
    }

    public boolean hasMessage()
    {
        return message != null;
    }
}
