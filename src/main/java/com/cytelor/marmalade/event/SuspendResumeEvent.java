package com.cytelor.marmalade.event;

/**
 * The app going to the background (SUSPEND) or coming back (RESUME).
 */
public class SuspendResumeEvent
{
    public enum EventType
    {
        SUSPEND,
        RESUME
    }

    public final EventType eventType;

    public SuspendResumeEvent(EventType eventType)
    {
        this.eventType = eventType;
    }
}
