package com.evdevel.ui.features;

import java.util.ArrayList;
import java.util.List;

/**
 * What the features dialog lists: each feature's name and description, read from the features
 * file of the program.
 */
public class FeaturesModel
{
    private final List<String[]> features = new ArrayList<String[]>();

    public void addFeature(String name, String description)
    {
        features.add(new String[] {name, description});
    }

    public void clear()
    {
        features.clear();
    }

    /** Each entry is {name, description}. */
    public List<String[]> getFeatures()
    {
        return features;
    }
}
