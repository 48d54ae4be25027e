/*
 * Callback that LoaderAPI makes, outside its lock, on each pause and resume.
 */
package com.cytelor.marmalade.event;

public interface SuspendResumeListener
{
    void onSuspendResumeEvent(SuspendResumeEvent event);
}
