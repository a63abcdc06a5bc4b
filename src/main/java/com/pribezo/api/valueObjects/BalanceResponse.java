/*
 * Describes the balance reply, which Gson fills from JSON. Each SerializedName annotation maps an
 * upper-case or snake_case key onto a camelCase field, and fields without one use their own name
 * as the key. Balances holds one TotalBalance for the whole account and an array of PlanBalance,
 * one per tariff, each with its own array of Balance expiry entries. The components array carries
 * display items, and the top-level fields give account state such as lifeline status and whether
 * the email is verified.
 */
package com.pribezo.api.valueObjects;

import com.google.gson.annotations.SerializedName;

public class BalanceResponse extends ResponseBase {
    public String lifeline_status;
    /**
     * Display components, each with English and Spanish text, a location, an optional hyperlink
     * and a sort order that arrives as a string.
     */
    public Component[] components;
    public Balances balances;
    public String email_verified_y_n;
    public String firstName;
    public String lastName;
    /**
     * Boxed Integer, so a reply without this key leaves null rather than 0.
     */
    @SerializedName("days_since_last_activity") public Integer daysSinceLastActivity;

    public class Component {
        @SerializedName("description") public String description;
        @SerializedName("component_type") public String componentType;
        @SerializedName("location_desc") public String locationDescription;
        @SerializedName("display_text_spanish") public String displayTextSpanish;
        @SerializedName("sort_order") public String sortOrder;
        @SerializedName("description_spanish") public String descriptionSpanish;
        @SerializedName("display_text") public String displayText;
        @SerializedName("component_id") public String componentId;
        @SerializedName("location_id") public String locationId;
        @SerializedName("hyperlink") public String url;
    }

    public class Balance {
        @SerializedName("VALIDTO_DESC_SPANISH") public String validToDescSpanish;
        @SerializedName("VALIDTO_DESC") public String validToDesc;
        @SerializedName("VALIDTO") public String validTo;
    }

    /**
     * Totals for talk, text and data, each beside its allotment, plus the latest expiry; every
     * value is kept as the string the server sent.
     */
    public class TotalBalance {
        @SerializedName("TALK_ALLOTMENT") public String allotmentTalk;
        @SerializedName("TALK") public String balanceTalk;
        @SerializedName("TEXT_ALLOTMENT") public String allotmentText;
        @SerializedName("DATA") public String balanceData;
        @SerializedName("TEXT") public String balanceText;
        @SerializedName("MAX_VALIDTO") public String maxValidTo;
        @SerializedName("DATA_ALLOTMENT") public String allotmentData;
    }

    /**
     * One tariff, with its name and code and the expiry entries of its balances.
     */
    public class PlanBalance {
        @SerializedName("BALANCES") public Balance[] balances;
        @SerializedName("TARIFFNAME") public String name;
        @SerializedName("PLANCODE") public String code;
    }

    public class Balances {
        @SerializedName("TOTALBALANCE") public TotalBalance totalBalance;
        @SerializedName("PLANBALANCES") public PlanBalance[] planBalances;
    }
}
