/*
 * Keeps an ordered list of NotificationType rows and renders each one. setEngineStatus rebuilds
 * the rows from an EngineStatus and keeps a team message row if one was already there. getView
 * fills each row's title and detail: pause reasons take their strings from text and action, and
 * the team row takes both from the teamMessage object.
 */
package com.torlatra.torrent.prof;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The notification stack above the download lists: why the engine is paused, as the service
 * reports it, and the team message when there is one.
 */
public class NotifyAdapter extends ArrayAdapter<NotificationType> {
    private final int layout;
    final TeamMessageInfo teamMessage = new TeamMessageInfo();

    public NotifyAdapter(Context context, int layout, ArrayList<NotificationType> items) {
        super(context, layout, items);
        this.layout = layout;
    }

    /** Rebuilds the rows from the engine's pause reasons; a team message stays. */
    public void setEngineStatus(EngineStatus status) {
        // This is checked before clear, which would otherwise drop the team row along with the
        // rest.
        boolean team = getPosition(NotificationType.TeamMessage) >= 0;
        // Stops each add from redrawing the list. The single notifyDataSetChanged at the end
        // redraws once and, in ArrayAdapter, turns automatic notification back on, so later remove
        // calls notify again.
        setNotifyOnChange(false);
        clear();
        // Rows keep this fixed order. For example, a user pause without Wi-Fi gives PausedByUser,
        // then NoWifiConnection, with the team row always last.
        if (status.isPausedByUser()) add(NotificationType.PausedByUser);
        if (status.isNoPower()) add(NotificationType.NoExternalPower);
        if (status.isNoWifi()) add(NotificationType.NoWifiConnection);
        if (status.isNoInternet()) add(NotificationType.NoInternetConnection);
        if (status.isLowBattery()) add(NotificationType.PausedByBattery);
        if (team) add(NotificationType.TeamMessage);
        notifyDataSetChanged();
    }

    public String getTeamMessageUrl() {
        // Reads teamMessage whether or not the team row is still in the list.
        return teamMessage.getLink();
    }

    public void dismissTeamMessage() {
        remove(NotificationType.TeamMessage);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when the list passes one, and inflates the layout only otherwise.
        View row = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(layout, parent, false);
        NotificationType type = getItem(position);
        TextView title = (TextView) row.findViewById(R.id.notify_title);
        TextView detail = (TextView) row.findViewById(R.id.notify_detail);
        if (type == NotificationType.TeamMessage) {
            title.setText(teamMessage.getDisplayText());
            detail.setText(teamMessage.getDetail());
        } else {
            title.setText(text(type));
            detail.setText(action(type));
        }
        return row;
    }

    private int text(NotificationType type) {
        switch (type) {
            case NoExternalPower: return R.string.no_power_supplied;
            case NoWifiConnection: return R.string.no_wifi_connection;
            case NoInternetConnection: return R.string.no_internet_connection;
            case PausedByBattery: return R.string.paused_by_battery;
            // PausedByUser falls through to here; TeamMessage never reaches this switch because
            // getView handles it first.
            default: return R.string.notify_paused_title;
        }
    }

    /** What a tap on the row does. */
    private int action(NotificationType type) {
        switch (type) {
            case PausedByUser: return R.string.tap_to_resume;
            case NoWifiConnection: return R.string.tap_for_wifi;
            case NoInternetConnection: return R.string.tap_for_wireless;
            // NoExternalPower and PausedByBattery share this detail text.
            default: return R.string.tap_for_settings;
        }
    }
}
