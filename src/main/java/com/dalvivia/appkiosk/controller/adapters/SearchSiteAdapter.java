/*
 * Lists site search results in a recycler view, each row with a checkbox that adds that site to
 * the adapter's category or takes it out. Rows highlight the part of the site name that matches
 * the last query, and their checked state is read from MagazinesManager on every bind. A toggle
 * goes through onCheckedChangeSelected, which edits the category through MagazinesManager, sends
 * an analytics event and then emits true on a subject that callers observe through
 * asObsCheckedSite. setSearchSites replaces the results and the query together, while clear
 * empties only the results.
 */
package com.dalvivia.appkiosk.controller.adapters;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dalvivia.appkiosk.R;
import com.dalvivia.appkiosk.model.data_access_layer.SiteObject;
import com.dalvivia.appkiosk.model.data_access_layer.managers.CategoriesDataManager;
import com.dalvivia.appkiosk.model.data_access_layer.managers.MagazinesManager;
import com.dalvivia.appkiosk.model.network.pojo.SearchPojo;
import com.dalvivia.appkiosk.model.utils.Analytics;
import com.dalvivia.appkiosk.model.utils.GeneratorColor;
import com.dalvivia.appkiosk.model.utils.RoundedCornersTransform;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import rx.Observable;
import rx.subjects.PublishSubject;

public class SearchSiteAdapter extends RecyclerView.Adapter<SearchSiteAdapter.ViewHolderSite> {
    /**
     * Replaced as a whole by setSearchSites or clear rather than edited in place; the list passed
     * in is held as it is.
     */
    private List<SearchPojo> searchSites = new ArrayList<>();
    /**
     * Query of the current results, used only for highlighting; clear leaves it unchanged.
     */
    private String query = "";
    /**
     * Emits true after every add or remove, whatever its direction, so observers learn only that
     * the category changed.
     */
    private PublishSubject<Boolean> subjCheckedSite = PublishSubject.create();
    /**
     * Read once in the constructor, so it chooses between copy/removeShowcase handling and
     * show/hide handling for the adapter's whole life.
     */
    private boolean isShowcase;
    private final float radius;
    /**
     * Format for the highlighted part; the %s receives text that is already escaped.
     */
    private final static String FONT_COLOR_FF5707_S_FONT = "<font color='#ff5707'>%s</font>";
    private final String categoryId;

    public SearchSiteAdapter(Context context, String categoryId) {
        isShowcase = CategoriesDataManager.getInstance().isShowcase(categoryId);
        radius = context.getResources().getDimension(R.dimen.radius);
        this.categoryId = categoryId;
    }

    @Override
    public ViewHolderSite onCreateViewHolder(ViewGroup parent, int viewType) {

        return new ViewHolderSite(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_site_edit, parent, false));

    }

    @Override
    public void onBindViewHolder(ViewHolderSite holder, int position) {
        holder.bindView(searchSites.get(position));
    }

    @Override
    public int getItemCount() {
        return searchSites.size();
    }

    /**
     * Holds a search row's views; a holder is reused for other rows, so bindView resets text,
     * logo, checked state and listeners on each bind.
     */
    class ViewHolderSite extends RecyclerView.ViewHolder {
        private TextView textViewSourceName;
        private TextView textViewCategoryName;
        private ImageView imageViewLogo;
        private CheckBox checkBoxVisible;
        private View vLayoutUserSite;
        private TextView textOneLetter;

        ViewHolderSite(View itemView) {
            super(itemView);
            textViewSourceName = (TextView) itemView.findViewById(R.id.text_view_source_name);
            textViewCategoryName = (TextView) itemView.findViewById(R.id.text_view_categoty_name);
            imageViewLogo = (ImageView) itemView.findViewById(R.id.image_view_site_logo);
            checkBoxVisible = (CheckBox) itemView.findViewById(R.id.check_box_visible_site);

            vLayoutUserSite = itemView.findViewById(R.id.rl_user_logo);
            textOneLetter = (TextView) itemView.findViewById(R.id.text_one_letter);
        }

        void bindView(SearchPojo site) {
            textViewCategoryName.setText(site.getCategoryName());
            Spanned spanned = getSpanned(site.getSiteName());
            // Falls back to the plain name when there is no match or when building the highlight
            // failed.
            textViewSourceName.setText(spanned == null ? site.getSiteName() : spanned);
            cfgType(site);
            // The checked state comes from the manager, not from the previous use of this recycled
            // view.
            checkBoxVisible.setChecked(isItemSiteChecked(site));
            // A CheckBox toggles itself before its click listener runs, so isChecked already holds
            // the new state here. The listener is set anew on each bind so that it captures this
            // row's site.
            checkBoxVisible.setOnClickListener(v -> onCheckedChangeSelected(checkBoxVisible.isChecked(), site));
            // A tap anywhere on the row goes through the checkbox's click, which toggles it and
            // runs the same listener.
            itemView.setOnClickListener(v -> checkBoxVisible.performClick());
        }

        /**
         * Native sites show their logo with rounded corners; other sites hide the logo behind a
         * colored tile that shows the name's first character upper-cased.
         */
        private void cfgType(SearchPojo site) {

            if (site.isNative()) {

                vLayoutUserSite.setVisibility(View.GONE);

                Glide.with(itemView.getContext()).load(site.getSiteLogo()).
                        transform(new RoundedCornersTransform(itemView.getContext(), radius)).into(imageViewLogo);

            } else {

                vLayoutUserSite.setVisibility(View.VISIBLE);

                textOneLetter.setText(String.valueOf(site.getSiteName().charAt(0)).toUpperCase());
                vLayoutUserSite.setBackgroundResource(GeneratorColor.getBgColor(site.getBackgroundColor()));
            }
        }

        // Highlights the first case-insensitive occurrence of the query in the name
        @Nullable
        Spanned getSpanned(String name) {
            Spanned sr = null;
            // Pattern.quote makes characters such as '.' or '+' in the query match literally.
            Matcher matcher = Pattern.compile(Pattern.quote(query), Pattern.CASE_INSENSITIVE).matcher(name);
            if (matcher.find()) {
                try {
                    String find = matcher.group(0);
                    // The match is wrapped at its own spot, and the name's text is escaped so
                    // that characters like "<" or "&" show as they are. Example: query "new" with
                    // name "BBC News" gives "BBC <font color='#ff5707'>New</font>s".
                    String colorName = TextUtils.htmlEncode(name.substring(0, matcher.start()))
                            + String.format(FONT_COLOR_FF5707_S_FONT, TextUtils.htmlEncode(find))
                            + TextUtils.htmlEncode(name.substring(matcher.end()));
                    sr = Html.fromHtml(colorName);
                } catch (Exception e) {

                }
            }
            // Null when nothing matched or when an exception was thrown while building the
            // highlight.
            return sr;
        }

        public boolean isChecked() {
            return checkBoxVisible.isChecked();
        }
    }


    /**
     * Showcase categories get a fresh copy of the site when it is checked and lose it through
     * removeShowcase when it is unchecked; other categories go through addSiteCategory or are
     * hidden by visibility. Each branch sends its analytics event, then the subject emits.
     */
    private void onCheckedChangeSelected(boolean checked, SearchPojo site) {
        if (checked) {

            if (isShowcase) {
                MagazinesManager.getInstance().newCopySite(categoryId, site);
            } else {
                addSiteCategory(site);
            }
            Analytics.getInstance().sendEvent("SCREEN_SEARCH"
                    , site.getSiteName()
                    , "ADD_SITE_SEARCH");
        } else {
            if (isShowcase) {
                SiteObject sobj = MagazinesManager.getInstance().getSite(categoryId, site.getSiteId());
                MagazinesManager.getInstance().removeShowcase(sobj);
            } else {
                MagazinesManager.getInstance().changeVisibleAndPosition(categoryId, site.getSiteId(), false);
            }
            Analytics.getInstance().sendEvent("SCREEN_SEARCH"
                    , site.getSiteName()
                    , "REMOVE_SITE_SEARCH");
        }
        subjCheckedSite.onNext(true);
    }

    /**
     * If the category already holds the site, even hidden, it is shown again; only a site the
     * category lacks is copied in, so an entry hidden earlier is brought back rather than added a
     * second time.
     */
    private void addSiteCategory(SearchPojo site) {
        boolean isFound = MagazinesManager.getInstance().getSite(categoryId, site.getSiteId()) != null;
        if (isFound) {
            MagazinesManager.getInstance().changeVisibleAndPosition(categoryId, site.getSiteId(), true);
        } else {
            MagazinesManager.getInstance().newCopySite(categoryId, site);
        }
    }

    /**
     * A site counts as checked only when the manager finds it visible in this category; hidden and
     * absent sites both show unchecked.
     */
    private boolean isItemSiteChecked(SearchPojo site) {
        SiteObject siteObject = MagazinesManager.getInstance().getSiteVisible(categoryId, site.getSiteId());
        return siteObject != null;
    }

    public void setSearchSites(String query, List<SearchPojo> searchSites) {
        this.query = query;
        this.searchSites = searchSites;
        // notifyDataSetChanged rebinds every row, which also reapplies the highlight for the new
        // query.
        notifyDataSetChanged();
    }

    public void clear() {
        // A new list is created, so the list last given to setSearchSites is left untouched.
        this.searchSites = new ArrayList<>();
        notifyDataSetChanged();
    }

    /**
     * Exposes the subject read-only so that subscribers cannot emit into it.
     */
    public Observable<Boolean> asObsCheckedSite() {
        return subjCheckedSite.asObservable();
    }
}
