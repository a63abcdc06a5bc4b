/*
 * Holds the fields common to every API request. The constructor fills the credential fields from
 * string resources through App.getContext(), so the application context must be available before
 * any request object is built. Each subclass constructor runs after this one and overwrites the
 * empty request_type with its own value.
 */
package com.pribezo.api.valueObjects;

import com.pribezo.App;
import com.pribezo.R;
import com.pribezo.utils.BuildUtil;

public class RequestBase {

    public String msisdn;
    public String api_username;
    public String api_password;
    public String api_token;
    public String apk_version;
    public String request_type;
    public String transaction_id;
    public String login_code;
    public Boolean rom_build;

    public RequestBase() {
        this.api_username = App.getContext().getResources().getString(R.string.api_username);
        this.api_password = App.getContext().getResources().getString(R.string.api_password);
        this.api_token = App.getContext().getResources().getString(R.string.api_token);
        // Dev builds report version 0.0.0, and every other build reports a fixed version string.
        this.apk_version = BuildUtil.isDevBuild() ? "0.0.0" : "4.2.9";
        this.request_type = "";
        this.transaction_id = "";
        this.login_code = "123123";
        this.rom_build = false;
    }
}
