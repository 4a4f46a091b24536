package com.evdevel.linkmanager.datagatherer;

import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.SearchEngineRegistry2;
import com.evdevel.linkmanager.project.TargetSearchEngineKey;
import com.evdevel.linkmanager.searchengine.ISearchEngine;
import com.evdevel.linkmanager.searchengine.ISearchTargets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

/**
 * Groups the search engines and known targets in a single data structure, by creating a (index, index) pairs table
 * In this table, the first index refers to the engine, the second index refers to the 
 * target or domain
 * The engines and the targets are declared as parameters in the constructor 
 */
public class EngineTargetPairs extends IndexedSet {

    /**
     * Positions in each int[2] table entry: element 0 is the engine and element 1 the target or
     * scope.
     */
    private static final int KIND_ENGINE = 0,  KIND_TARGET = 1;
    private boolean targetsOnly;
    private ArrayList names;
    private int index;
    protected Hashtable slots; //<integer, array[2]<integer, integer>
    protected HashSet excluded; //<TargetSearchEngineKey>
    private static SearchEngineRegistry2 searchEngineManager;
    private ArrayList scopes;

    /**
     * @param engines The search engine names
     * @param targets The known targets
     * @param targetsOnly The value returned by {@link #isTargetsOnly()}
     * @param scopes The scopes paired with the engines that support targets
     * @param excluded The keys (TargetSearchEngineKey) of the engine/target pairs that are left out of the table
     */
    public EngineTargetPairs(
            Set engines, Set targets, boolean targetsOnly, Set scopes, HashSet excluded) {
        super(targets);
        this.excluded = excluded;
        this.targetsOnly = targetsOnly;
        names = new ArrayList(engines);
        this.scopes = new ArrayList(scopes);
        slots = new Hashtable();
        // Keys come from one counter: with 2 engines and 3 targets and nothing excluded, target
        // pairs get 0 to 5 and scope pairs continue as -6, -7 and so on.
        int index = 0;
        for (int i = 0; i < names.size(); i++) {
            for (int j = 0; j < items.size(); j++) {
                if (!this.excluded.contains(new TargetSearchEngineKey(
                        names.get(i).hashCode(), (Integer) items.get(j)))) {
                    slots.put(index, new int[]{i, j}); // Positive index = target
                    index++;
                }
            }
        }

        // Add scopes
        if (index == 0) {
            index = 1; // Key zero is a target key
        }
        for (int i = 0; i < names.size(); i++) {
            String name = (String) names.get(i);
            ISearchEngine engine = Application.GetSearchEngineManager().
                    getEngine(name);
            // Only engines implementing ISearchTargets get scope pairs.
            if (engine instanceof ISearchTargets) {

                for (int j = 0; j < this.scopes.size(); j++) {
                    if (!this.excluded.contains(new TargetSearchEngineKey(
                            names.get(i).hashCode(), -(Integer) this.scopes.get(j)))) {
                        slots.put(-index, new int[]{i, j}); // Negative index = scope
                        index++;
                    }
                }
            }
        }
    }

    public boolean isTargetsOnly() {
        return targetsOnly;
    }

    public String getCurrentName() {
        return (String) names.get(index);
    }

    /**
     * Returns null for an index outside the names list.
     */
    public String getName(int engineIndex) {
        int namesCount = names == null ? 0 : names.size();
        if (engineIndex >= 0 && engineIndex < namesCount) {
            return (String) names.get(engineIndex);
        }
        return null;
    }

    public ISearchEngine getEngine(int index) {
        String name = getName(index);
        if (name == null) {
            return null;
        }
        // The manager is cached in a static field on first use and shared by all instances.
        if (searchEngineManager == null) {
            searchEngineManager = Application.GetSearchEngineManager();
        }
        ISearchEngine engine = searchEngineManager.getEngineByName(name);
        return engine;
    }

    /**
     * Returns element 0 of the entry, the engine's position in names, or -1 for an unknown key.
     */
    public int getEngineIndex(int index) {
        // index: a key of the pairs table
        int[] indices = (int[]) slots.get(index);
        if (indices == null) {
            return -1;
        }
        return indices[KIND_ENGINE];
    }

    /**
     * Returns element 1 of the entry, a target position for non-negative keys and a scope position
     * for negative ones, or -1 for an unknown key.
     */
    public int getTargetIndex(int index) {
        // index: a key of the pairs table
        int[] indices = (int[]) slots.get(index);
        if (indices == null) {
            return -1;
        }
        return indices[KIND_TARGET];
    }

    public Integer getScope(int i) {
        int scopesCount = scopes == null ? 0 : scopes.size();
        if (i >= 0 && i < scopesCount) {
            return (Integer) scopes.get(i);
        }
        return null;
    }

    @Override
    public int size() {
        return slots.size();
    }

    @Override
    public Collection getIndices() {
        return slots.keySet();
    }
}
