package com.evdevel.db;

import com.evdevel.AbstractApplication;
import com.evdevel.util.Message;

/**
 * Class to keep the status of each update/file to be processed.
 * 
 */
public abstract class UpdateStatus 
{

	/**
	 * Holds per-item state for one update or file. Subclasses supply the title and set startTime,
	 * label, description and category.
	 */
	private int priority;
	
	protected long startTime;

	protected long endTime;

	protected String label;

	protected String description;

	protected byte code;

	protected byte category;

	/**
	 * Every new item starts as not run until setMode changes it.
	 */
	protected byte mode = UpdateStatus.STATUS_NOT_RUN;

	protected byte kind;

	/**
	 * Codes 0 to 12 are the state values that getStatusMessage maps to text.
	 */
	public static final byte STATUS_NOT_RUN = 0;

	public static final byte STATUS_STARTED = 1;

	public static final byte STATUS_RUNNING = 2;

	public static final byte STATUS_WAITING = 3;

	/**
	 * TYPE_ values reuse 0 to 2, so they must not be compared with the state codes.
	 */
	public static final byte TYPE_NONE = 0;

	public static final byte TYPE_UPDATE = 1;

	public static final byte TYPE_FULL = 2;

	public static final byte STATUS_PROCESSING = 3;

	public static final byte STATUS_COMPLETE = 4;

	public static final byte STATUS_MANUALLY_STOPPED = 5;

	public static final byte STATUS_UPDATE = 6;

	public static final byte STATUS_ALREADY_UPDATED = 7;

	public static final byte STATUS_PAUSED = 8;

	public static final byte STATUS_SKIPPED = 9;

	public static final byte STATUS_CODE_10 = 10;

	public static final byte STATUS_CANNOT_LOAD = 11;

	public static final byte STATUS_ACCESS_DENIED = 12;


	public static final byte LEVEL_NONE = 0;

	public static final byte LEVEL_BASIC = 1;

	public static final byte LEVEL_ADVANCED = 2;

	/**
	 * Returns the endTime.
	 * 
	 * @return long
	 */
	public long getEndTime() 
    {
		return endTime;
	}

	/**
	 * Sets the endTime.
	 * 
	 * @param endTime
	 *            The endTime to set
	 */
	public void setEndTime(long endTime) 
    {
		this.endTime = endTime;
	}

	/**
	 * Returns the Code.
	 * 
	 * @return byte
	 */
	public byte getCode() 
    {
		return code;
	}

	/**
	 * Sets the Code.
	 * 
	 * @param newCode
	 *            Code to set.
	 */
	public void setCode(byte newCode) 
    {
		this.code = newCode;
	}

	/**
	 * Returns the StartTime.
	 * 
	 * @return long
	 */
	public long getStartTime() 
    {
		return startTime;
	}

	/**
	 * Returns the label.
	 * 
	 * @return String
	 */
	public String getLabel() 
    {
		return this.label;
	}

	/**
	 * Returns the Description.
	 * 
	 * @return String
	 */
	public String getDescription() 
    {
		return this.description;
	}

	/**
	 * Returns the category.
	 * 
	 * @return byte
	 */
	public byte getCategory() 
    {
		return this.category;
	}

	/**
	 * Returns the kind.
	 * 
	 * @return byte
	 */
	public byte getKind() 
    {
		return this.kind;
	}

	/**
	 * Sets the kind.
	 * 
	 * @param type
	 *            The kind to set
	 */
	public void setKind(byte type) 
    {
		kind = type;
	}

	/**
	 * Returns the elapsed processing time.
	 * 
	 * @return long
	 */
	public long getElapsedTime() 
    {
		// Zero while both times are unset. It is negative if endTime has not yet been set past
		// startTime.
		return endTime - startTime;
	}
        
    /**
     * Same result as getElapsedTime.
     */
    public long getDuration()
    {
        return endTime - startTime;
    }

    public abstract String getTitle();
	/**
	 * 
	 * Returns a description of the object.
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() 
    {

		// An empty title falls back to the generic "ui.update" resource text.
		if(this.getTitle().length() == 0)
		{
			return Message.Arg(AbstractApplication.getResources(), "ui.update");
		}
		else 
        {
			return getTitle();
		}
	}  

	/**
	 * Returns the Status Message.
	 * 
	 * @param state
	 *            byte
	 * @param p_isReportMode
	 *            boolean
	 * @param p_s
	 *            boolean
	 * @return String
	 */
	public static String getStatusMessage(byte state, boolean p_isReportMode,
			boolean p_s) 
    {
		// Every path through the switch assigns status before the return, which the compiler
		// requires.
		String status;

        // The label lets the inner switches leave the outer switch directly, skipping the
        // "Unknown" fallback.
        maybe:
		switch(state) 
		{
		// Only states 5, 4, 0 and 6 have outer cases. All the others come here and depend on the
		// report-mode flag.
		default:
			if(p_isReportMode) 
			{
				// Report mode: state 9 gives "project.skipped". Outside report mode the same state
				// ends as "Unknown".
				switch(state) 
				{
				default:
					break;
				case STATUS_CANNOT_LOAD:
					status = Message.Arg(AbstractApplication.getResources(),
							"project.cannot.load");
					break maybe;

				case STATUS_SKIPPED:
					status = Message.Arg(AbstractApplication.getResources(),
							"project.skipped");
					break maybe;

				case STATUS_ALREADY_UPDATED:
					status = Message.Arg(AbstractApplication.getResources(),
							"upd.sts.already");
					break maybe;
				case STATUS_ACCESS_DENIED:
                    status = Message.Arg(AbstractApplication.getResources(),
                            "user.access.denied");
                    break maybe;

				case STATUS_PROCESSING:
				case STATUS_RUNNING:
				case STATUS_STARTED:
				case STATUS_PAUSED:
					status = Message.Arg(AbstractApplication.getResources(),
							"update.sts.not.complete");

					break maybe;
				}
			}
			else
            {
				switch(state) 
				{
				default:
					break;

				// Outside report mode a paused item is shown as paused. Report mode treats it as
				// not complete.
				case STATUS_PAUSED:
					status = Message.Arg(AbstractApplication.getResources(),
							"upd.sts.paused");
					break maybe;

				case STATUS_PROCESSING:
				case STATUS_RUNNING:
				case STATUS_STARTED:
					status = Message.Arg(AbstractApplication.getResources(),
							"status.update");
					break maybe;

				}

			}

			// Reached only when the inner switch found no match, for example state 10 in either
			// mode.
			status = "Unknown";
			break;

		case STATUS_MANUALLY_STOPPED:
			status = Message.Arg(AbstractApplication.getResources(),
					"status.manually.stopped");
			break;

		case STATUS_COMPLETE:
			status = Message.Arg(AbstractApplication.getResources(), "status.complete");
			break;

		case STATUS_NOT_RUN:
			status = Message.Arg(AbstractApplication.getResources(), "status.not.run");
			break;

		// Report mode shows an update in progress as not complete, the same as the running states.
		case STATUS_UPDATE:
			if(p_isReportMode)
			{
				status = Message.Arg(AbstractApplication.getResources(),
						"update.sts.not.complete");
			}
			else
				status = Message.Arg(AbstractApplication.getResources(), "status.update");

			break;
		}

		return status;
	}

	/**
	 * Returns the display name of the item.
	 * 
	 * @return String
	 */
	public String getDisplayName() 
    {
		// The base class has no display name. Callers get null unless a subclass overrides this.
		return null;
	}

	/**
	 * Sets the mode.
	 * 
	 * @param state
	 *            The mode to set
	 */
	public void setMode(byte state) 
    {
		this.mode = state;
	}

	/**
	 * Returns the mode.
	 * 
	 * @return byte
	 */
	public byte getMode() 
    {
		return this.mode;
	}

	public int getPriority()
	{
		return priority;
	}

	public void setPriority(int priority) 
	{
		this.priority = priority;
	}

}
