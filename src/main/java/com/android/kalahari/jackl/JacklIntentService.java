/*
 * Background job that checks the site for each saved tag and posts a notification when a newer
 * upload appears. onCreate loads the saved tags from "TagObjects" in jacklPrefs, sorted by name
 * ignoring case, along with three preferences and the pending notify list. onHandleWork then
 * fetches page 1 of each tag's listing, reads the first thumbnail's id and compares it with the id
 * stored in slot 4. A newer id is written into that slot, the tag joins notifyList, the
 * notification is reissued, and saveNotifyList writes both lists back so the next run compares
 * against the new id.
 */
package com.android.kalahari.jackl;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;
import android.support.v4.app.NotificationCompat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.jsoup.Jsoup;

// Service to check for new images in background
public class JacklIntentService extends JobIntentService {

    /**
     * JobIntentService needs the same job id on every enqueue for this class.
     */
    static final int JOB_ID = 621;

    /**
     * Stays null when nothing is saved, and onHandleWork then checks no tags.
     */
    ArrayList<NotifierObject> tagList;
    /**
     * Read again on every run from "Blacklist"; stays null when none is saved, and is passed as is
     * to Util.getUrlReadable.
     */
    ArrayList<String> blacklist;
    /**
     * Names of tags with updates, stored as "NotifyList"; it only grows in this class.
     */
    ArrayList<String> notifyList;
    SharedPreferences preferences;

    String domain;
    boolean wifiOnly;
    boolean hideTags;

    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, JacklIntentService.class, JOB_ID, work);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        preferences = getSharedPreferences("jacklPrefs", MODE_PRIVATE);

        Gson gson = new Gson();
        String json = preferences.getString("TagObjects", "");
        Type type = new TypeToken<List<NotifierObject>>(){}.getType();
        if(!json.isEmpty()) {
            tagList = gson.fromJson(json, type);
            //Sort tag-object list so it remains the same every time
            Collections.sort(tagList, new Comparator<NotifierObject>() {
                @Override
                public int compare(NotifierObject o1, NotifierObject o2) {
                    return o1.getTagName().compareToIgnoreCase(o2.getTagName());
                }
            });
        }

        hideTags = preferences.getBoolean("pref_hide_notification_tag", false);
        wifiOnly = preferences.getBoolean("pref_use_only_wifi", false);
        domain = preferences.getString("pref_domain", "e926.net");

        // Starts empty so it is never null; getNotifyList replaces it when a saved list exists.
        notifyList = new ArrayList<>();
        // Load notification-tag list
        getNotifyList();
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        // Check correct network status
        if (wifiOnly && !Util.hasWIFIConnection(this))
            return;

        Gson gson = new Gson();
        SharedPreferences sharedPreferences = getSharedPreferences("jacklPrefs", MODE_PRIVATE);

        String json = sharedPreferences.getString("Blacklist", "");

        Type type = new TypeToken<List<String>>(){}.getType();
        if(!json.isEmpty()) {
            blacklist = gson.fromJson(json, type);
        }

        if(tagList != null) {
            for (NotifierObject object : tagList) {
                // Set the URL to check
                String url = "https://" + domain + "/post/index/1/" + Util.getUrlReadable(object.getTagName(), blacklist);
                // The first thumbnail on the page is taken as the latest upload. The id attribute
                // loses its first character and the rest is parsed as an int.
                try {
                    // Get the image ID of the latest upload
                    int imageId = Integer.parseInt(Jsoup
                            .connect(url)
                            .userAgent("jackl2 by Sandpiper (Version " + MainActivity.versionName + ")")
                            .timeout(10 * 1000)
                            .get()
                            .getElementsByClass("thumb")
                            .get(0).attr("id")
                            .substring(1));

                    // Compare latest upload ID with previously offered latest image ID
                    if (imageId > object.getImageIds()[4]) {
                        // Changes the object held in tagList, which saveNotifyList serializes
                        // below.
                        object.getImageIds()[4] = imageId;
                        // A tag that is already pending is not added a second time.
                        if (!notifyList.contains(object.getTagName()))
                            notifyList.add(object.getTagName());
                        notifyNewImage();
                        saveNotifyList();
                    }
                } catch (IOException e) {
                    // A network error or timeout stops the whole loop, so the remaining tags wait
                    // for the next run.
                    e.printStackTrace();
                    break;
                } catch (IndexOutOfBoundsException e) {
                    // Covers a page with no thumbnails (get(0)) and an empty id attribute
                    // (substring(1)); only that tag is skipped.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Builds the text from notifyList, which is non-empty here because it is called only after a
     * tag has been added. For [a, b, c, d, e] it gives "a, b, c, + 2 more", or "5 tags" when tags
     * are hidden.
     */
    private void notifyNewImage() {
        String notificationTag;
        StringBuilder sb = new StringBuilder();
        if(!hideTags) {
            sb.append(notifyList.get(0));
            for (int i = 1; i < 3 && i < notifyList.size(); i++) {
                sb.append(", ").append(notifyList.get(i));
            }
            // Check if more than 3 tags in list
            if(notifyList.size() > 3)
                sb.append(", + ").append(notifyList.size() - 3).append(" more");
        }
        // If tags are to be hidden
        else {
            if(notifyList.size() == 1)
                sb.append("1").append(" tag");
            else
                sb.append(notifyList.size()).append(" tags");
        }
        notificationTag = sb.toString();

        // Creates the notification
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this, "JACKL_CHANNEL_ID")
                        .setSmallIcon(R.drawable.ic_notify_icon)
                        .setContentTitle("New posts")
                        .setContentText("Updates in " + notificationTag)
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        .setAutoCancel(true);

        // Sets notification click action
        Intent intent = new Intent(this, MainActivity.class);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and updates its extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // The fixed id 0 makes each new notification replace the previous one instead of
            // stacking.
            notificationManager.notify(0, builder.build());
        }
    }


    // Loads the notifyList with tags to notify for
    private void getNotifyList() {
        Gson gson = new Gson();
        String json = preferences.getString("NotifyList", "");

        Type type = new TypeToken<List<String>>(){}.getType();
        if(!json.isEmpty()) {
            notifyList = gson.fromJson(json, type);
        }
    }

    // Used to save the notify list and tagList to SharedPreferences
    @SuppressWarnings("unchecked")
    public void saveNotifyList() {
        // Called only from onHandleWork inside the tag loop, so tagList is non-null here.
        SharedPreferences.Editor editor = preferences.edit();
        Gson gson = new Gson();

        // Save the notifyList
        String json = gson.toJson(notifyList);
        editor.putString("NotifyList", json);

        for (NotifierObject tag: tagList) {
            if (notifyList.contains(tag.getTagName())) {
                // Each pending tag's image addresses are reset to a new array of four nulls before
                // it is saved.
                tag.setImageAddresses(new String[4]);
            }
        }

        // Save the notifyObjectList
        json = gson.toJson(tagList);
        editor.putString("TagObjects", json);

        // Apply changes
        editor.apply();
    }
}
