// Stand-in for RongCloud's RichContentMessage: a rich (image and text) message body.
package io.rong.message;

import io.rong.imlib.model.MessageContent;

public class RichContentMessage extends MessageContent {
    private String content;

    public String getContent() {
        // Always null here, since nothing sets content.
        return content;
    }
}
