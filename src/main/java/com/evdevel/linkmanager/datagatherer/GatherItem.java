/*
 * Holds what is gathered for one key: the distinct keys added under it with their count, the
 * distinct URLs with their own count, a lazily made flag table, timing values, and display and
 * selection flags. The two counts start at -1, meaning nothing counted yet, and move to 0 on the
 * first add. The page-detail getters at the end read these same fields under other names, so
 * setters such as setLabel and setIndex also set what getTitle and getHttpResponse return.
 */
package com.evdevel.linkmanager.datagatherer;

import com.evdevel.linkmanager.project.URLAliasManager;

import java.util.ArrayList;
import java.util.Hashtable;

public class GatherItem {
    /**
     * -1 marks order and limitValue as unset until their setters run.
     */
    private int order = -1;
    private int limitValue = -1;
    private boolean selected = false;
    private boolean checked = false;
    private int limit;
    private String key;
    private String label;
    private int index;
    /**
     * count stays -1 until addKey or setCount first touches it, and uniqueCount stays -1 until the
     * first addUnique.
     */
    private int count;
    private int uniqueCount;
    private ArrayList keys;
    private ArrayList urls;
    /**
     * Null until the first putFlag, so getFlagMap may return null.
     */
    private Hashtable flagMap;
    private int position;
    private boolean enabled;
    private boolean ready;
    private boolean complete;
    private String heading = null;
    private String source = null;
    private String target = null;
    private String message = null;
    /**
     * -1 marks each time value as unset.
     */
    private long startTime = -1;
    private long endTime = -1;
    private long timeoutMillis = -1;
    private String comment;
    private byte kind;
    private int weight = 0;
    private boolean hidden = false;
    private URLAliasManager project;
    private boolean processed = false;

    /**
     * A new item is disabled and not ready; limit is -1 when the item is built through the
     * one-argument constructor.
     */
    public GatherItem(String key, int limit) {
        this.position = 0;
        this.ready = false;
        this.complete = false;
        this.limit = limit;
        this.key = key;
        this.count = -1;
        this.uniqueCount = -1;
        this.enabled = false;
        keys = new ArrayList();
        urls = new ArrayList();
    }

    public GatherItem(String key) {
        this(key, -1);
    }

    public void setEnabled(boolean value) {
        this.enabled = value;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getKey() {
        return key;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Overrides the count outright; a later addKey goes on counting from this value.
     */
    public void setCount(int i) {
        this.count = i;
    }

    public int getUniqueCount() {
        return uniqueCount;
    }

    public int getCount() {
        return count;
    }

    /**
     * Turns the -1 sentinel into 0 before adding, so the first call leaves count at 1.
     */
    private void incrementCount() {
        if (count == -1)
            count = 0;
        this.count++;
    }

    /**
     * uniqueCount moves off -1 even when the URL is already present, so adding "a", "a", "b" to a
     * new item gives 2. The contains check scans the list, so each add costs time linear in its
     * size.
     */
    public void addUnique(String urlS){
        if(uniqueCount == -1)
            uniqueCount = 0;
        if(!urls.contains(urlS)){
           urls.add(urlS);
           uniqueCount++;
        }
    }
    /**
     * Hands back the list itself, so adds made through it leave uniqueCount unchanged.
     */
    public ArrayList getUrls(){
        return urls;
    }
    public boolean isReady() {
        return ready;
    }

    public void setReady(boolean value) {
        this.ready = value;
    }

    public void markComplete() {
        this.complete = true;
    }

    public boolean isComplete() {
        return complete;
    }

    public void setPosition(int value) {
        this.position = value;
    }

    public int getPosition() {
        return position;
    }

    /**
     * Duplicates return before counting, so count only grows for keys not yet in the list.
     */
    public void addKey(String value) {
        if (this.keys.contains(value))
            return;
        incrementCount();
        this.keys.add(value);
    }

    /**
     * A repeated flag replaces the earlier value; Hashtable rejects null, so a null flag throws
     * NullPointerException.
     */
    public void putFlag(String flag, boolean enabled) {
        if (this.flagMap == null)
            this.flagMap = new Hashtable();
        this.flagMap.put(flag, Boolean.valueOf(enabled));
    }

    public ArrayList getKeys() {
        return keys;
    }

    public int getLimit() {
        return limit;
    }

    public Hashtable getFlagMap() {
        return flagMap;
    }

    public void setIndex(int value) {
        this.index = value;
    }

    public int getIndex() {
        return index;
    }

    public void setKind(byte kind) {
        this.kind = kind;
    }

    public byte getKind() {
        return this.kind;
    }

    public String getHeading()  {
        return this.heading;
    }

    public void setHeading(String value)  {
        this.heading = value;
    }

    public String getSource()  {
        return this.source;
    }

    public void setSource(String value)  {
        this.source = value;
    }

    public String getTarget()  {
        return this.target;
    }

    public void setTarget(String value)  {
        this.target = value;
    }

    public String getMessage()  {
        return this.message ;
    }

    public void setMessage(String value)  {
        this.message = value;
    }

    public void setHidden(boolean value)  {
        this.hidden = value;
    }

    public boolean isHidden()  {
        return this.hidden;
    }

    public long getStartTime()  {
        return this.startTime ;
    }

    public void setStartTime(long value)  {
        this.startTime = value;
    }

    public long getEndTime()  {
        return this.endTime ;
    }

    public void setEndTime(long value)  {
        this.endTime = value;
    }

    public long getTimeoutMillis()  {
        return this.timeoutMillis ;
    }

    public void setTimeoutMillis(long value)  {
        this.timeoutMillis = value;
    }

    public int getWeight() {
        return weight;
    }

    public void setWeight(int value) {
        this.weight = value;
    }

    public void setComment(String value) {
        this.comment = value;
    }

    public String getComment() {
        return comment;
    }

    public boolean isProcessed() {
        return this.processed;
    }

    public void markProcessed() {
        this.processed = true;
    }

    public void setProject(URLAliasManager value) {
        this.project = value;
    }

    public URLAliasManager getProject() {
        return project;
    }

    public int getOrder() {
        return order;
    }

    public int getLimitValue() {
        return limitValue;
    }

    public void setOrder(int value) {
        order = value;
    }

    public void setLimitValue(int value) {
        limitValue = value;
    }

    public void setSelected(boolean value) {
        selected = value;
    }

    public void setChecked(boolean value) {
        checked = value;
    }

    public boolean isChecked() {
        return checked;
    }

    public boolean isSelected() {
        return selected;
    }

    /*
     * The page details the worker stored, under the names the views read them by.
     */
    public String getUrl() { return key; }
    public byte getPageRank() { return kind; }
    /**
     * getHttpResponse reads index and getTitle reads label, so setIndex and setLabel set these
     * values.
     */
    public int getHttpResponse() { return index; }
    public String getTitle() { return label; }
    /**
     * Both read the counters that start at -1, so an item with nothing added reports -1 links.
     */
    public int getOnsiteLinks() { return uniqueCount; }
    public int getOutboundLinks() { return count; }
    /**
     * position is 0 from the constructor, so the size reads 0 until setPosition runs.
     */
    public int getPageSize() { return position; }
    public String getMetaAuthor() { return target; }
    public String getMetaRobots() { return source; }
    public String getMetaKeywords() { return heading; }
    public String getMetaDescription() { return message; }
    /**
     * Both stay false until setChecked or setSelected is called.
     */
    public boolean getTitleResult() { return checked; }
    public boolean getLinkResult() { return selected; }
}
