// Stand-in for the host platform's type: a tip shown beside a control.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class Tips {
    private LocaleString content;

    public LocaleString getContent() {
        return content;
    }

    public void setContent(LocaleString content) {
        this.content = content;
    }
}
