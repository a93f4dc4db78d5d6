/*
 * Holds the two texts of the auth screen, fixed once created. Builder starts from Chinese
 * defaults, each setter replaces one text, and create copies both into a new immutable config that
 * LoginAuthActivity reads through LinkAccount.
 */
package cc.selvozo.linkaccount;

/** The texts of the auth screen. */
public class AuthUIConfig {
    private final String titleText;
    private final String loginButtonText;

    private AuthUIConfig(Builder builder) {
        titleText = builder.titleText;
        loginButtonText = builder.loginButtonText;
    }

    public String getTitleText() {
        return titleText;
    }

    public String getLoginButtonText() {
        return loginButtonText;
    }

    public static class Builder {
        /**
         * Used when no setter is called. A null passed to a setter is kept and reaches the
         * TextView as is.
         */
        private String titleText = "一键登录";
        private String loginButtonText = "本机号码一键登录";

        public Builder setTitleText(String titleText) {
            this.titleText = titleText;
            return this;
        }

        public Builder setLoginButtonText(String loginButtonText) {
            this.loginButtonText = loginButtonText;
            return this;
        }

        public AuthUIConfig create() {
            return new AuthUIConfig(this);
        }
    }
}
