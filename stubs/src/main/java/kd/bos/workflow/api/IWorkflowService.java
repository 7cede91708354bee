/*
 * Stand-in written from this project's callers: the workflow service, which tells whether a bill
 * is in a workflow.
 */
package kd.bos.workflow.api;

public interface IWorkflowService {
    boolean inProcess(String businessKey);
}
