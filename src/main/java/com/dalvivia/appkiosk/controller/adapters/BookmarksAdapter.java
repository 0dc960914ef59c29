/*
 * Lists bookmarks straight from BookmarksManager: the item count and each row are read from the
 * manager on every call, so the adapter holds no list of its own. A tap looks the bookmark up
 * again by the id kept in the row's tag and passes it to SelectionHandler, either as id plus
 * category or as a WebObject. remove and removeAllBookmarks save ConservatorBookmark copies before
 * deleting, so restoreBookmark can write the last deleted batch back. The Realm listener
 * registered in the constructor stays until release() removes it.
 */
package com.dalvivia.appkiosk.controller.adapters;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dalvivia.appkiosk.R;
import com.dalvivia.appkiosk.model.data_access_layer.BookmarkObject;
import com.dalvivia.appkiosk.model.data_access_layer.SiteObject;
import com.dalvivia.appkiosk.model.data_access_layer.WebObject;
import com.dalvivia.appkiosk.model.data_access_layer.helpers.ConservatorBookmark;
import com.dalvivia.appkiosk.model.data_access_layer.managers.BookmarksManager;
import com.dalvivia.appkiosk.model.data_access_layer.managers.MagazinesManager;
import com.dalvivia.appkiosk.model.utils.GeneratorColor;

import io.realm.Realm;
import io.realm.RealmChangeListener;

import java.util.ArrayList;
import java.util.List;

public class BookmarksAdapter extends RecyclerView.Adapter<BookmarksAdapter.ViewHolder> {

    private LayoutInflater mInflater;

    private BookmarksAdapter.SelectionHandler selectionHandler;
    private BookmarksAdapter.RemoveHandler removeHandler;
    private BookmarksAdapter.ChangeCountHandler changeCountHandler;

    /**
     * Holds only the latest deletion, whether one bookmark or all of them; each delete clears it
     * first.
     */
    private List<ConservatorBookmark> deletedCopies = new ArrayList<>();

    /**
     * Kept so that release() can remove the exact instance that was registered.
     */
    private RealmChangeListener<Realm> changeListener;

    public BookmarksAdapter(Context context){
        mInflater = LayoutInflater.from(context);

        // Every bookmark change triggers a full refresh and a count callback until release().
        changeListener = BookmarksManager.getInstance().addBookmarkChangeListener(this::notifyChanged);
    }

    /**
     * Stops the refreshes; for the screen's onDestroy.
     */
    public void release() {
        BookmarksManager.getInstance().removeBookmarkChangeListener(changeListener);
    }

    /**
     * The count is reported after the refresh, using the manager's current total.
     */
    private void notifyChanged() {
        notifyDataSetChanged();

        if(changeCountHandler != null){
            changeCountHandler.onChangeBookmarkCount(getItemCount());
        }
    }

    public void setChangeCountHandler(ChangeCountHandler changeCountHandler) {
        this.changeCountHandler = changeCountHandler;
    }

    public void setSelectionHandler(BookmarksAdapter.SelectionHandler selectionHandler) {
        this.selectionHandler = selectionHandler;
    }

    public void setRemoveHandler(BookmarksAdapter.RemoveHandler removeHandler) {
        this.removeHandler = removeHandler;
    }

    @Override
    public BookmarksAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new BookmarksAdapter.ViewHolder(mInflater.inflate(R.layout.item_bookmark, parent, false));
    }

    /**
     * The position indexes the manager's current list, so it must be below getItemCount.
     */
    public BookmarkObject getItem(int position) {
        return BookmarksManager.getInstance().getBookmarks().get(position);
    }

    @Override
    public void onBindViewHolder(BookmarksAdapter.ViewHolder holder, int position) {

        View rootView = holder.getItemView();
        BookmarkObject object = getItem(position);

        holder.bindView(object);

        if(rootView != null) {
            // The click looks the bookmark up again by this id, so it acts on the stored record at
            // tap time; a bookmark deleted in the meantime yields null and is ignored.
            rootView.setTag(object.getId());
            rootView.setOnClickListener((v)->{
                try {
                    Object tag = rootView.getTag();

                    if (selectionHandler != null && tag != null) {
                        BookmarksManager bookmarksManager = BookmarksManager.getInstance();

                        BookmarkObject bookmark = bookmarksManager.getBookmark((String) tag);
                        if (bookmark != null) {

                            // A bookmark with a category id opens by id and category; any other
                            // bookmark opens as a web page.
                            if(!TextUtils.isEmpty(bookmark.getCategoryId())){
                                selectionHandler.onSelectBookmark(bookmark.getId(), bookmark.getCategoryId());
                            }else {

                                // A missing source site is matched by name and URL and then
                                // stored, which lets bindView fall back to that site's image.
                                if(bookmark.getSourceSiteId() == null) {
                                    SiteObject siteObject = MagazinesManager.getInstance().getSiteByName(bookmark.getName(), bookmark.getUrl());
                                    if(siteObject != null) {
                                        bookmarksManager.updateBookmarksSourceSiteId(bookmark, siteObject.getObjectId());
                                    }
                                }
                                selectionHandler.onSelectBookmark(new WebObject(bookmark));
                            }
                        }
                    }
                } catch (NullPointerException e){
                    e.printStackTrace();
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // The manager's count is narrowed to int.
        return (int)BookmarksManager.getInstance().getBookmarksCount();
    }

    public void remove(final int adapterPosition) {

        // Fetched again by id; nothing happens if the bookmark no longer exists.
        String objectId = getItem(adapterPosition).getId();
        BookmarkObject bookmark = BookmarksManager.getInstance().getBookmark(objectId);

        if(bookmark != null) {

            // The previous undo copy is discarded, so only the most recent removal can be
            // restored.
            deletedCopies.clear();
            deletedCopies.add(ConservatorBookmark.create(bookmark));

            BookmarksManager.getInstance().deleteBookmark(objectId);

            if (removeHandler != null) {
                removeHandler.onRemoveBookmark();
            }
        }
    }

    public void restoreBookmark(){
        if(!deletedCopies.isEmpty()){
            // Each saved copy is handed back to the manager.
            for(ConservatorBookmark bookmark : deletedCopies){
                BookmarksManager.getInstance().restoreBookmark(bookmark);
            }
        }
    }

    public void removeAllBookmarks() {
        // Copies are taken before deleteAllBookmarks so that their data outlives the deletion.
        List<BookmarkObject> delBookmarks = BookmarksManager.getInstance().getBookmarks();
        deletedCopies.clear();
        for (BookmarkObject item : delBookmarks){
            deletedCopies.add(ConservatorBookmark.create(item));
        }
        BookmarksManager.getInstance().deleteAllBookmarks();
    }

    public void deleteBookmarksServer() {
        BookmarksManager.getInstance().deleteBookmarksServer();
    }

    class ViewHolder extends RecyclerView.ViewHolder{

        private TextView textViewBmDescription;
        private TextView textViewBmTitle;
        private ImageView imageViewBmLogo;
        private View viewBgUserLogo;
        private TextView textOneLetter;

        public ViewHolder(View itemView) {
            super(itemView);

            this.textViewBmDescription  = (TextView)itemView.findViewById(R.id.host_name);
            this.textViewBmTitle        = (TextView)itemView.findViewById(R.id.title);
            this.imageViewBmLogo        = (ImageView)itemView.findViewById(R.id.icon);
            this.viewBgUserLogo         = itemView.findViewById(R.id.rl_user_logo);
            this.textOneLetter          = (TextView)itemView.findViewById(R.id.text_one_letter);
        }

        void bindView(BookmarkObject object){

            textViewBmTitle.setText(object.getTitle());
            textViewBmDescription.setText(object.getName());

            String pictureUrl = object.getPictureUrl();

            SiteObject parentSite = MagazinesManager.getInstance().getSite(object.getSourceSiteId());

            // Image priority: the bookmark's own picture, then the parent site's image, then a
            // letter badge.
            if(!TextUtils.isEmpty(pictureUrl)){
                viewBgUserLogo.setVisibility(View.GONE);
                Glide.with(itemView.getContext()).load(pictureUrl).into(imageViewBmLogo);
            }else if(parentSite != null && !TextUtils.isEmpty(parentSite.getImageUrl())){
                viewBgUserLogo.setVisibility(View.GONE);
                Glide.with(itemView.getContext()).load(parentSite.getImageUrl()).into(imageViewBmLogo);
            }else{
                viewBgUserLogo.setVisibility(View.VISIBLE);
                // The badge letter comes from the name, then the title, then "*"; a bookmark with
                // an empty name titled "news" shows "N".
                String stringForImage = object.getName();
                if(TextUtils.isEmpty(stringForImage)){
                    stringForImage = object.getTitle();
                }
                if(TextUtils.isEmpty(stringForImage)){
                    stringForImage = "*";
                }

                textOneLetter.setText(String.valueOf(stringForImage.charAt(0)).toUpperCase());
                // The background colour is chosen from the bookmark's order value.
                viewBgUserLogo.setBackgroundResource(GeneratorColor.getBgColor(object.getOrder()));
            }

        }

        @Nullable
        public View getItemView() {
            return itemView;
        }
    }

    /**
     * The overload chosen follows the category check in onBindViewHolder.
     */
    public interface SelectionHandler {
        void onSelectBookmark(String bookmarkId, String categId);
        void onSelectBookmark(WebObject bookmarkObject);
    }

    public interface RemoveHandler{
        void onRemoveBookmark();
    }

    public interface ChangeCountHandler{
        void onChangeBookmarkCount(int count);
    }
}
