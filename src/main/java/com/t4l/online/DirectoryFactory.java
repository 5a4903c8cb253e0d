/*
 * Merges the categories and projects found under one node into a single OnlineEntity array, each
 * group built by its own factory.
 */
package com.t4l.online;

import java.util.ArrayList;
import java.util.Arrays;

import org.w3c.dom.Node;

public class DirectoryFactory {

    OnlineEntity[] createDirectoryList(Node node) {
        Category[] categories = new CategoryFactory().createCategoryList(node);
        Project[] projects = new ProjectFactory().createProjectList(node);

        ArrayList<OnlineEntity> entitiesAsArrayList = new ArrayList<OnlineEntity>();
        // All categories come before all projects in the result, each group in the order its
        // factory returned it.
        entitiesAsArrayList.addAll(Arrays.asList(categories));
        entitiesAsArrayList.addAll(Arrays.asList(projects));

        return entitiesAsArrayList.toArray(
            new OnlineEntity[entitiesAsArrayList.size()]);
    }
}
