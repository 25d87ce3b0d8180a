// Stand-in for the push/geo SDK's notice event row (missing): one action ("click") on one notice.
// Java, as the caller uses the setter-call form.
package jp.co.evvetro.ppsdk.notice.interfaces;

public class PP3NNoticeEventDBEntity {
    private Integer noticeID;
    private String noticeAction;

    public Integer getNoticeID() {
        return noticeID;
    }

    public void setNoticeID(int noticeID) {
        this.noticeID = noticeID;
    }

    public String getNoticeAction() {
        return noticeAction;
    }

    public void setNoticeAction(String noticeAction) {
        this.noticeAction = noticeAction;
    }
}
