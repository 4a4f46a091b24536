/*
 * Keeps a name, an int bit mask of eight flags, two Vectors of items and entries, and, when built
 * from a Project, that project. Each public isFlagN/setFlagN pair goes through the private
 * hasFlag, addFlag and removeFlag, which read and change the one flags field, while setFlags,
 * getFlags and getActions move the whole mask at once.
 */
package com.evdevel.linkmanager.project.attributes;

import com.evdevel.linkmanager.project.Project;

import java.util.Vector;

public class TemplateSettings {
	public static final int FLAG_1 = 0x0001;
	public static final int FLAG_2 = 0x0002;
	public static final int FLAG_4 = 0x0004;
	public static final int FLAG_8 = 0x0008;
	public static final int FLAG_16 = 0x0010;
	public static final int FLAG_32 = 0x0020;
	public static final int FLAG_64 = 0x0040;
	public static final int FLAG_128 = 0x0080;

	private String name;

	/**
	 * FLAG_1 | FLAG_8 is 0x0009, so a new instance reports isFlag1 and isFlag8 true and every
	 * other flag false.
	 */
	private static final int DEFAULT_FLAGS = FLAG_1 | FLAG_8;

	private int flags;
	private Vector items = new Vector();
	private Vector entries = new Vector();
	private Project project;

	/**
	 * The name is copied from the project once and there is no name setter, so getName keeps this
	 * value; project must be non-null here.
	 */
	public TemplateSettings(Project project) {
		this.project = project;
		name = project.getProjectName();
		flags = DEFAULT_FLAGS;
	}

	/**
	 * Leaves project null; only the name and the default flags are set.
	 */
	public TemplateSettings(String name) {
		this.name = name;
		flags = DEFAULT_FLAGS;
	}

	public void setFlag64(boolean value) {
		if (value)
			addFlag(FLAG_64);
		else
			removeFlag(FLAG_64);
	}

	public boolean isFlag64() {
		return hasFlag(FLAG_64);
	}

	public void setFlag128(boolean value) {
		if (value)
			addFlag(FLAG_128);
		else
			removeFlag(FLAG_128);
	}

	public boolean isFlag128() {
		return hasFlag(FLAG_128);
	}

	public boolean isFlag1() {
		return hasFlag(FLAG_1);
	}

	public void setFlag1(boolean value) {
		if (value)
			addFlag(FLAG_1);
		else
			removeFlag(FLAG_1);
	}

	public boolean isFlag2() {
		return hasFlag(FLAG_2);
	}

	public void setFlag2(boolean value) {
		if (value)
			addFlag(FLAG_2);
		else
			removeFlag(FLAG_2);
	}

	public Vector getEntries() {
		return entries;
	}

	public void setEntries(Vector entries) {
		this.entries = entries;
	}

	/**
	 * getItems and getItemList return the same stored Vector itself, so changes a caller makes to
	 * it show up in this object.
	 */
	public Vector getItems() {
		return items;
	}

	public boolean isFlag4() {
		return hasFlag(FLAG_4);
	}

	public void setFlag4(boolean value) {
		if (value)
			addFlag(FLAG_4);
		else
			removeFlag(FLAG_4);
	}

	public boolean isFlag32() {
		return hasFlag(FLAG_32);
	}

	public void setFlag32(boolean value) {
		if (value)
			addFlag(FLAG_32);
		else
			removeFlag(FLAG_32);
	}

	public boolean isFlag16() {
		return hasFlag(FLAG_16);
	}

	public void setFlag16(boolean value) {
		if (value)
			addFlag(FLAG_16);
		else
			removeFlag(FLAG_16);
	}

	public String getName() {
		return name;
	}

	public Vector getItemList() {
		return items;
	}

	public void setItems(Vector items) {
		this.items = items;
	}

	public boolean isFlag8() {
		return hasFlag(FLAG_8);
	}

	public void setFlag8(boolean value) {
		if (value)
			addFlag(FLAG_8);
		else
			removeFlag(FLAG_8);
	}

	/**
	 * Replaces the whole mask with no masking, so bits outside 0x00FF survive and come back from
	 * getFlags and getActions.
	 */
	public void setFlags(int flags) {
		this.flags = flags;
	}

	public int getFlags() {
		return flags;
	}

	private boolean hasFlag(int flag) {
		// Requires every bit of the argument to be set: with flags 9, hasFlag(8) gives 9 & 8 = 8,
		// true, while hasFlag(2) gives 0, false.
		return (flags & flag) == flag;
	}

	private void addFlag(int flag) {
		flags |= flag;
	}

	private void removeFlag(int flag) {
		// Clears just the given bits, e.g. 9 & ~1 leaves 8.
		flags &= ~flag;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[mName = ").append(this.name).append(
				", GatherFromSEs = " ).append("]");
		return sb.toString();
	}

	// The flags as the Template table's Actions column stores them.
	public int getActions() {
		return getFlags();
	}
}
