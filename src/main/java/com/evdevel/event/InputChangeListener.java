package com.evdevel.event;

/**
 * Told when the input of a report changed. Listeners implement inputChanged or, under the
 * other name the views use, onInputChanged; senders call inputChanged.
 */
public interface InputChangeListener
{
	default void inputChanged(InputChangedEvent event)
	{
		onInputChanged(event);
	}

	default void onInputChanged(InputChangedEvent event)
	{
	}
}
