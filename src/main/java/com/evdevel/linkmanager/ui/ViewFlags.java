package com.evdevel.linkmanager.ui;

/**
 * Holds seven boolean flags that have getters but no way to change them, except flagSeven. The
 * full constructor sets the first six, and the no-argument constructor leaves every flag false.
 */
public class ViewFlags {

	private boolean flagOne;
	private boolean flagTwo;
	private boolean flagThree;
	private boolean flagFour; 
	private boolean flagFive;
	private boolean flagSix;
	private boolean flagSeven;



	public ViewFlags() {
		super();		
		// Sets the value flagSeven already has by default.
		flagSeven = false;
	}




	/**
	 * flagSeven is not a parameter, so it always starts false here.
	 */
	public ViewFlags(
			boolean flagOne, 
			boolean flagTwo,
			boolean flagThree, 
			boolean flagFour, 
			boolean flagFive, 
			boolean flagSix) {

		super();

		this.flagOne = flagOne;		
		this.flagTwo = flagTwo;
		this.flagThree = flagThree; 
		this.flagFour = flagFour;
		this.flagFive = flagFive; 
		this.flagSix = flagSix; 
	}




	public boolean getFlagThree() {
		return flagThree;
	}




	public boolean getFlagFour() {
		return flagFour;
	}




	public boolean getFlagOne() {
		return flagOne;
	}




	public boolean getFlagTwo() {
		return flagTwo;
	}


	public boolean getFlagFive() {
		return flagFive;
	}




	public boolean getFlagSix() {
		return flagSix;
	}



	public boolean getFlagSeven() {
		return flagSeven;
	}

	/**
	 * Can only switch flagSeven on; no method turns it back off.
	 */
	public void setFlagSeven() {
		 flagSeven = true;
	}




}
