/*
 * Binds each saved tag to a card with its underlined name and up to four thumbnails of its newest
 * posts. When a tag already holds image addresses they are loaded with Glide straight away.
 * Otherwise the card's images are cleared and a getUrls task on the thread pool fetches the tag's
 * first results page with Jsoup, scrapes image URLs, post links and post ids, and stores them on
 * the shared NotifierObject. It fills the card only if it still shows the same tag. Thumbnails
 * open FullscreenImageActivity and the tag name opens the results page through an ACTION_VIEW
 * intent.
 */
package com.android.kalahari.jackl;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class NotifierAdapter extends
        RecyclerView.Adapter<NotifierAdapter.ViewHolder> {

    /**
     * Holds the name view and four thumbnail views of one card; getUrls keeps a reference to it so
     * it can fill the card after the fetch.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {

        private TextView tagName;
        private ImageView thumbnail1;
        private ImageView thumbnail2;
        private ImageView thumbnail3;
        private ImageView thumbnail4;

        ViewHolder(View itemView) {
            super(itemView);

            tagName = itemView.findViewById(R.id.tag_name);
            thumbnail1 = itemView.findViewById(R.id.thumbnail_1);
            thumbnail2 = itemView.findViewById(R.id.thumbnail_2);
            thumbnail3 = itemView.findViewById(R.id.thumbnail_3);
            thumbnail4 = itemView.findViewById(R.id.thumbnail_4);
        }
    }

    /**
     * The list passed in is kept as the same object, so changes to it and to its NotifierObjects
     * show once the adapter is notified.
     */
    private List<NotifierObject> tagList;
    private static final int THUMB_COUNT = 4;
    /**
     * Marker searched for in the page's script text; each image URL is the text between it and the
     * next double quote.
     */
    private static final String FILE_URL = "file_url\":\"";

    NotifierAdapter(List<NotifierObject> tagList) {
        this.tagList = tagList;
    }

    // Creates a notifier item view
    @Override
    @NonNull
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent,
                                         int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return new ViewHolder(inflater.inflate(R.layout.notifier_item,
                parent, false));
    }

    // Populate Views:
    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {

        // Set tag names:
        holder.tagName.setText(tagList.get(position).getTagName());

        // Underline each tag name:
        holder.tagName.setPaintFlags(holder.tagName.getPaintFlags() |
                Paint.UNDERLINE_TEXT_FLAG);

        // Set tag links:
        // View the 1st page of results:
        final String link = "https://"
                + MainActivity.domain
                + "/post/index/1/"
                + Util.getUrlReadable(tagList.get(position).getTagName(),
                MainActivity.blList);

        // The link is the first results page for the tag, built from the shared domain and
        // Util.getUrlReadable, which is also given the blacklist; tapping the name opens it.
        setNameLink(holder.tagName, link);

        // Load the 4 most recent images for each tag:
        final ImageView[] thumbnails = new ImageView[]{
                holder.thumbnail1, holder.thumbnail2,
                holder.thumbnail3, holder.thumbnail4};

        // Bound views are reused, so accent backgrounds set by an earlier getUrls result are
        // cleared before this tag is drawn.
        for (ImageView i : thumbnails) {
            i.setBackgroundColor(Color.TRANSPARENT);
        }

        // Thumbnails are filled in order while addresses are present; at the first null address
        // the loop starts a fetch and stops.
        for (int i = 0; i < THUMB_COUNT; i++) {

            // If we have image addresses:
            if (tagList.get(position).getImageAddresses()[i] != null) {

                // If the file is a flash file:
                String suffix = tagList.get(position)
                        .getImageAddresses()[i]
                        .substring(tagList
                                .get(position)
                                .getImageAddresses()[i]
                                .lastIndexOf('.'));

                // The suffix runs from the last dot, so an address ending in .swf shows a flash
                // icon instead of being loaded as an image; the placeholder shows until the icon
                // loads.
                if (suffix.equals(".swf")) {
                    // put a flash icon in place of a thumbnail
                    try {
                        GlideApp.with(holder.thumbnail1.getContext())
                                .load(R.drawable.flash_icon)
                                .centerCrop()
                                .thumbnail(GlideApp.with(holder.thumbnail1.getContext())
                                        .load(R.drawable.jackl_placeholder)
                                        .centerCrop())
                                .into(thumbnails[i]);
                        // Flash entries still get the tap handler that opens the full-size view.
                        setImageLinks(thumbnails[i],
                                tagList.get(position).getImageAddresses()[i],
                                tagList.get(position).getImageLinks()[i]);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        GlideApp.with(holder.thumbnail1.getContext())
                                .load(tagList.get(position).getImageAddresses()[i])
                                .centerCrop()
                                .thumbnail(GlideApp.with(holder.thumbnail1.getContext())
                                        .load(R.drawable.jackl_placeholder)
                                        .centerCrop())
                                .into(thumbnails[i]);
                        setImageLinks(thumbnails[i], tagList.get(position).getImageAddresses()[i],
                                tagList.get(position).getImageLinks()[i]);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else { // We don't have image addresses

                // Reset the thumbnail view
                for (ImageView image : thumbnails) {
                    // Clears all four views so a recycled card does not show another tag's images
                    // while the fetch runs.
                    image.setImageBitmap(null);
                }

                // Get image addresses asynchronously
                getUrls getUrls = new getUrls(holder);
                // On the shared thread pool, fetches for several cards can run at the same time
                // instead of one after another.
                getUrls.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (tagList.get(position)));

                // One fetch per bind: without the break a task would start for each remaining
                // slot.
                break;
            } // Done with image addresses
        }
    } // Done setting view contents

    // An asynctask that gets all of the image addresses associated with each notifier item
    // with a maximum number of tries.
    private static class getUrls extends AsyncTask<NotifierObject, Void, Void> {

        NotifierObject currentTag;
        String[] imageAddressArray = new String[THUMB_COUNT];
        String[] imageThumbArray = new String[THUMB_COUNT];
        String[] imageLinkArray = new String[THUMB_COUNT];
        /**
         * Views captured at construction, so the result lands in this holder's views even if it
         * has been rebound; onPostExecute checks the tag name first.
         */
        ImageView[] thumbnails = new ImageView[THUMB_COUNT];
        ViewHolder holder;
        /**
         * Newest post id recorded before this fetch; after the fetch, posts with a larger id are
         * highlighted as new.
         */
        int lastId;

        getUrls(ViewHolder holder) {
            this.holder = holder;
            thumbnails[0] = holder.thumbnail1;
            thumbnails[1] = holder.thumbnail2;
            thumbnails[2] = holder.thumbnail3;
            thumbnails[3] = holder.thumbnail4;
        }

        @Override
        protected Void doInBackground(NotifierObject... objects) {
            currentTag = objects[0];
            // Slot 0 of the ids still holds the newest id from the previous fetch here, because
            // the loop below overwrites it.
            lastId = objects[0].getImageIds()[0];

            // Start of url
            String link = "https://"
                    + MainActivity.domain
                    + "/post/index/1/"
                    + Util.getUrlReadable(objects[0].getTagName(),
                    MainActivity.blList);

            // Try 3 times to get the contents of the site:
            int nbrRetries = 0;
            // Up to three attempts, each with a five-second timeout; only an IOException leads to
            // another attempt, and a successful pass sets the counter to 3 to leave the loop.
            while (nbrRetries < 3) { // while trying to get the site

                try { // insulate against errors, get site

                    // Connect:
                    Document doc =
                            Jsoup.connect(link)
                                    .userAgent(
                                            "Jackl version " + MainActivity.versionName + " by ExampleDev")
                                    .timeout(5000)
                                    .get();

                    // Select javascript element
                    String jsElement = doc.getElementsByTag("script").toString();
                    // Elements of class preview supply thumbnail sources and elements of class
                    // thumb supply post links and ids; both are matched by the same index j.
                    Elements thumbnails = doc.getElementsByClass("preview");

                    // Select class "thumb"
                    Elements thumbLinks = doc.getElementsByClass("thumb");
                    // For each item in thumbLinks, find the file_url in jsElement:
                    int[] startlist = new int[]{0, 0, 0, 0, 0};
                    // At most four posts are read, fewer when the page lists fewer; unread slots
                    // stay null, so onPostExecute skips them.
                    for (int j = 0; j < THUMB_COUNT && j < thumbLinks.size(); j++) {

                        // Add the file_url to the list of URLs:
                        int s = jsElement.indexOf(FILE_URL,
                                startlist[j]) + FILE_URL.length();
                        startlist[j + 1] = s + 1;
                        int e = jsElement.indexOf("\"", s);
                        imageAddressArray[j] = jsElement.substring(s, e);

                        // Get the thumbnail link:
                        imageThumbArray[j] = thumbnails.get(j).attr("src");

                        // Get the main image's link:
                        Elements thumbHref = thumbLinks.select("a");
                        // thumbHref holds the a elements inside the thumb elements; the j-th one
                        // gives the post page, made absolute with the shared domain.
                        Element thisLink = thumbHref.get(j);
                        imageLinkArray[j] = "https://" + MainActivity.domain + thisLink.attr("href");

                        // Get the ID of each image:
                        currentTag.getImageIds()[j] = Integer.parseInt(thumbLinks.get(j).attr("id").substring(1));
                    }
                    // Results are stored on the shared NotifierObject, so the next bind of this
                    // tag uses them without fetching again, even if this holder now shows another
                    // tag.
                    currentTag.setImageAddresses(imageAddressArray);
                    currentTag.setImageLinks(imageLinkArray);
                    // The fifth id slot keeps a copy of the newest id just fetched.
                    currentTag.getImageIds()[4] = currentTag.getImageIds()[0];
                    // Done trying. Leave the retry loop.
                    nbrRetries = 3;
                } catch (IOException e) {
                    e.printStackTrace();
                    nbrRetries++;
                } // insulated
            } // repeat trying to get page text until successful
            // If all three attempts fail, the tag's addresses are left unchanged.
            return null;
        }

        @Override
        protected void onPostExecute(Void o) {
            super.onPostExecute(o);

            // The holder may have been recycled for another tag while the fetch ran. This tag
            // keeps the result and shows it when it is bound again.
            if (!holder.tagName.getText().toString().equals(currentTag.getTagName())) {
                return;
            }

            // Iterate through the thumbnails:
            for (int i = 0; i < THUMB_COUNT; i++) {

                // Null slots are skipped.
                if (currentTag.getImageAddresses()[i] != null) {

                    // If the file is a flash file:
                    String suffix = currentTag
                            .getImageAddresses()[i]
                            .substring(currentTag
                                    .getImageAddresses()[i]
                                    .length() - 3);
                    // Here the suffix is the last three characters, so any address ending in swf
                    // gets the flash icon.
                    if (suffix.equals("swf")) {
                        // put a flash icon in place of a thumbnail
                        try {
                            GlideApp.with(holder.thumbnail1.getContext())
                                    .load(R.drawable.flash_icon)
                                    .centerCrop()
                                    .into(thumbnails[i]);
                            setImageLinks(thumbnails[i],
                                    currentTag.getImageAddresses()[i],
                                    currentTag.getImageLinks()[i]);
                            // A post whose id is larger than the newest id before this fetch gets
                            // the accent background, marking it as new; e.g. lastId 500 with ids
                            // 503, 501, 500, 498 highlights the first two.
                            if (currentTag.getImageIds()[i] > lastId) {
                                thumbnails[i].setBackgroundColor(ContextCompat.getColor(
                                        holder.thumbnail1.getContext(), R.color.colorAccent));
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            GlideApp.with(holder.thumbnail1.getContext())
                                    .load(currentTag.getImageAddresses()[i])
                                    .centerCrop()
                                    .thumbnail(GlideApp.with(holder.thumbnail1.getContext())
                                            .load(R.drawable.jackl_placeholder)
                                            .centerCrop())
                                    .into(thumbnails[i]);
                            setImageLinks(thumbnails[i],
                                    currentTag.getImageAddresses()[i],
                                    currentTag.getImageLinks()[i]);
                            if (currentTag.getImageIds()[i] > lastId) {
                                thumbnails[i].setBackgroundColor(ContextCompat.getColor(
                                        holder.thumbnail1.getContext(), R.color.colorAccent));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }


                }
            }
        }

    }

    /**
     * Tapping opens FullscreenImageActivity with the address as URL, each "preview" in it replaced
     * by "sample", and the post page as LINK.
     */
    private static void setImageLinks(ImageView image, String link, String postLink) {
        String address = link.replace("preview", "sample");
        // This thumbnail opens the sample on tap
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(v.getContext(), FullscreenImageActivity.class);
                i.putExtra("URL", address).putExtra("LINK", postLink);
                v.getContext().startActivity(i);
            }
        });
    }

    // this sets the action when the tag name is tapped.. it should browse that tag.
    private static void setNameLink(TextView name, final String address) {
        // Opens the tag's results page through an ACTION_VIEW intent, started from the name view's
        // context.
        name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(address));
                name.getContext().startActivity(i);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return tagList == null ? 0 : tagList.size();
    }

}
