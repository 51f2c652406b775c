// Stand-in for RongCloud's Conversation: only its conversation types.
package io.rong.imlib.model;

public class Conversation {

    public enum ConversationType {
        /**
         * Only PRIVATE; the SDK also has GROUP, DISCUSSION and more.
         */
        PRIVATE("private");

        private final String name;

        ConversationType(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
