// Stand-in for the survey SDK's action result (not served): the outcome of a screen action.
package model;

public class ActionResult {
    private final String status;
    private final String message;

    public ActionResult(String status, String message) {
        this.status = status;
        this.message = message;
    }
}
