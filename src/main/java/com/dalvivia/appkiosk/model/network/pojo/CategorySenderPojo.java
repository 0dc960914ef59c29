/*
 * Builds an outgoing list of categories from stored category objects, copying only visibility,
 * order and id into a new CategoryPojo for each one. The private constructor leaves create as the
 * only way in, and it fills the public list once, in input order.
 */
package com.dalvivia.appkiosk.model.network.pojo;

import com.dalvivia.appkiosk.model.data_access_layer.CategoryObject;

import java.util.ArrayList;
import java.util.List;

public class CategorySenderPojo {
    public List<CategoryPojo> categories = new ArrayList<>();

    /**
     * An empty input leaves categories empty, while a null input throws when the loop iterates it.
     */
    private CategorySenderPojo(List<CategoryObject> categories) {

        for (CategoryObject categoryObject : categories) {
            CategoryPojo cat = new CategoryPojo();
            cat.setVisible(categoryObject.isVisible());
            cat.setOrder(categoryObject.getOrder());
            cat.setId(categoryObject.getId());
            this.categories.add(cat);
        }
    }

    public static CategorySenderPojo create(List<CategoryObject> categorys) {
        return new CategorySenderPojo(categorys);
    }

    public List<CategoryPojo> getCategories() {
        return categories;
    }
}
