/*
 * Holds an event's email domain rule, set by Gson from the rule key or through setRule, and turns
 * it into a domain list or a readable phrase.
 */
package com.melvato.movecoachlib.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class InviteEmailValidation {

    private static final String TAG = InviteEmailValidation.class.getSimpleName();

    @SerializedName("rule")
    private String rule; // rule is a delimited list of domains separated by | that may be specified for this event

    public void setRule(String rule) {
        this.rule = rule;
    }

    public List<String> getDomainList() {
        ArrayList<String> domains = new ArrayList<>();
        if (rule != null && !rule.isEmpty()) {
            // Splits on a literal | (escaped because split takes a regex); x.com|y.org gives
            // [x.com, y.org], and split drops trailing empty pieces.
            String s[] = rule.split("\\|");
            domains.addAll(Arrays.asList(s));
        }
        return domains;
    }

    public String getNamesFormatted() {
        StringBuilder b = new StringBuilder();

        // For x.com|y.org this builds "x.com or y.org or ", and the four deletions below remove
        // the final " or " to give "x.com or y.org"; a null or empty rule gives an empty string.
        for (String s : getDomainList()) {
            b.append(s).append(" or ");
        }
        // drop the trailing " or "
        if (b.length() >= 4) {
            b.deleteCharAt(b.length() - 1);
            b.deleteCharAt(b.length() - 1);
            b.deleteCharAt(b.length() - 1);
            b.deleteCharAt(b.length() - 1);
        }
        return b.toString();
    }


}
