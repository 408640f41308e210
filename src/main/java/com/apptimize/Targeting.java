/*
 * Holds one targeting block (bucketing conditions, a segment rule, a rollout action list and
 * override rules) read from and written back to JSON. bucket hashes the conditions together with a
 * user id or a custom key into a number below 2^30. It returns null when there are no conditions
 * or hashing fails. The segment and rollout supply the source and target filters, and the
 * overrides are the block's tree children for visitors.
 */
package com.apptimize;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Targeting block, to define the rules for a segment, rollout, and overrides
 */
public class Targeting implements ConfigSource, TreeNode {

    private static final String[] STRINGS = {
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
    };

    private static final String TAG = Targeting.class.getSimpleName();

    private final List<Condition> conditions;

    private final SegmentRule segment;

    private final ActionList rollout;

    private final List<OverrideRule> overrides;

    //----------------------------------------------------------------------------------------------

    private Targeting(List<Condition> conditions, SegmentRule segment,
                      ActionList rollout, List<OverrideRule> overrides) {

        // Both lists are wrapped read-only; fromJson passes lists it has just built, so no outside
        // code holds a mutable reference to them.
        this.conditions = Collections.unmodifiableList(conditions);
        this.segment = segment;
        this.rollout = rollout;
        this.overrides = Collections.unmodifiableList(overrides);
    }

    //----------------------------------------------------------------------------------------------

    public static Targeting fromJson(JSONObject json, TaskQueue context) throws JSONException {
        // An absent conditions or overrides array yields an empty list rather than null, which
        // bucket and toJson depend on.
        List<Condition> conditions = new ArrayList<>();

        JSONArray conditionsArray = json.optJSONArray(STRINGS[18]);

        if (conditionsArray != null) {

            for (int ii = 0; ii < conditionsArray.length(); ++ii) {
                conditions.add(Condition.fromJson(conditionsArray.getJSONObject(ii)));
            }
        }

        // Segment and rollout read their own keys from this same top-level object, not from a
        // nested one.
        SegmentRule segment = SegmentRule.fromJson(json, context);

        ActionList rollout = ActionList.fromJson(json, context);

        List<OverrideRule> overrides = new ArrayList<>();

        JSONArray ovr = json.optJSONArray(STRINGS[17]);

        if (ovr != null) {
            for (int ii = 0; ii < ovr.length(); ++ii) {
                overrides.add(OverrideRule.fromJson(ovr.getJSONObject(ii), context));
            }
        }

        return new Targeting(conditions, segment, rollout, overrides);
    }

    //----------------------------------------------------------------------------------------------

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();

        // Empty lists are left out of the output; fromJson reads a missing array back as an empty
        // list.
        if (!conditions.isEmpty()) {
            JSONArray conditionsArray = new JSONArray();

            for (Condition condition: conditions) {
                conditionsArray.put(condition.toJson());
            }

            json.put(STRINGS[1], conditionsArray);
        }

        segment.writeTo(json);

        rollout.writeTo(json);

        if (!overrides.isEmpty()) {
            JSONArray ovr = new JSONArray();

            for (OverrideRule override: overrides) {
                ovr.put(override.toJson());
            }

            json.put(STRINGS[0], ovr);
        }

        return json;
    }

    //----------------------------------------------------------------------------------------------

    public Integer bucket(String userId, String customBucketingKey) {
        try {
            // With no conditions there is nothing to hash, so the user is not bucketed.
            if (conditions.isEmpty()) {
                AppLog.debugForced(TAG, STRINGS[11]);
                return null;
            }

            MessageDigest digest = MessageDigest.getInstance(STRINGS[5]);

            String source;

            //Bucket on the custom key when one is given, else on the user id
            if (customBucketingKey != null) {
                // The fixed label only names the source in the log; what gets hashed is the key's
                // bytes in the encoding STRINGS[10].
                source = hashConditions(STRINGS[6], customBucketingKey.getBytes(STRINGS[10]), digest);
            }
            else {
                // The id is hex-decoded before any condition is looked at, so a non-hex or
                // odd-length id makes bucket return null even if no condition uses it; a null id
                // with no custom key throws NullPointerException, which is not caught here.
                source = hashConditions(userId, Targeting.hexToBytes(userId), digest);
            }

            // Finishes the outer digest over the per-condition digests in condition order. The
            // last four bytes are read big-endian, so C1 02 03 04 gives 0xC1020304, and masking to
            // 30 bits gives 0x01020304; results therefore fall in 0 to 2^30 - 1 and are never
            // negative.
            byte[] fastDigest = digest.digest();

            //Truncate to 32 bits.
            final int bucket = (((int) fastDigest[fastDigest.length - 4 + 3] & 0xff) << 0) |
                    (((int)fastDigest[fastDigest.length - 4 + 2] & 0xff) << 8) |
                    (((int)fastDigest[fastDigest.length - 4 + 1] & 0xff) << 16) |
                    (((int)fastDigest[fastDigest.length - 4 + 0] & 0xff) << 24);

            //Our buckets are between 0 and 2^30
            final int result = bucket & 0x3fffffff; //bottom 30 bits

            AppLog.debugForced(TAG, STRINGS[3] + source + STRINGS[9] + String.valueOf(result));

            return result;
        }

        catch (NoSuchAlgorithmException e) {
            AppLog.errorWithThrowable(TAG, STRINGS[4], e);
        }

        catch (UnsupportedEncodingException e) {
            AppLog.errorWithThrowable(TAG, STRINGS[2], e);
        }

        catch (IllegalArgumentException e) {
            AppLog.debugForced(TAG, STRINGS[8] + e.getMessage());
        }

        catch (ConfigException e) {
            AppLog.debugForced(TAG, STRINGS[7] + e.getMessage());
        }

        // Reached only after one of the logged failures above; the caller sees the same null as
        // for no conditions.
        return null;
    }

    //----------------------------------------------------------------------------------------------

    private String hashConditions(String userId, byte[] userIdBytes,
                                  MessageDigest digest)
            throws NoSuchAlgorithmException, UnsupportedEncodingException, ConfigException {

        String source = "";

        // Each call to digest() also resets tempDigest, so every condition's inner hash starts
        // fresh before it is fed into the outer digest.
        MessageDigest tempDigest = MessageDigest.getInstance(STRINGS[13]);

        //Hash each condition and append it to the digest
        for(Condition condition : conditions) {
            if(condition instanceof HashedCondition) {

                // A hashed condition contributes the digest of its own hash string, which does not
                // depend on the user.
                String hash = ((HashedCondition)condition).getHash();

                tempDigest.update(hash.getBytes(STRINGS[12]));

                digest.update(tempDigest.digest()); //Append to predefined digest

                source += hash + STRINGS[16];
            }

            else if(condition instanceof StringPairRecord) {
                // A user-bound condition contributes the digest of the user or custom-key bytes,
                // so two such conditions add identical digests.
                tempDigest.update(userIdBytes);

                digest.update(tempDigest.digest()); //Append condition digest to predefined digest

                source += userId + STRINGS[14];
            }

            else {
                // Any other condition type stops hashing; bucket catches this and returns null.
                throw new ConfigException(STRINGS[15] + condition);
            }
        }

        return source;
    }

    //----------------------------------------------------------------------------------------------

    private static byte[] hexToBytes(String userId) {
        userId = userId.replace("", "");

        // Convert hex string to bytes
        int len = userId.length();

        //Treat uneven number of characters input as bad input
        if (len % 2 != 0) {
            // An odd length cannot form whole bytes, as with "abc"; bucket catches the
            // IllegalArgumentException.
            throw new IllegalArgumentException(STRINGS[20] + userId);
        }

        byte[] data = new byte[len / 2];

        // Each pair of characters becomes one byte, high nibble first: "0aFF" gives 0x0A, then
        // 15*16+15 = 255, which is stored as the byte -1.
        for (int i = 0; i < len; i += 2) {
            int high = hexDigit(userId.charAt(i));

            int low = hexDigit(userId.charAt(i + 1));

            if(high == -1 || low == -1)
            {
                throw new IllegalArgumentException(STRINGS[19] + userId);
            }

            data[i / 2] = (byte) (high * 16 + low);
        }

        return data;
    }

    //----------------------------------------------------------------------------------------------

    private static int hexDigit(char ch) {
        // Character.digit returns -1 for a character that is not a hex digit, and ignores case, so
        // "ff" and "FF" decode alike.
        return Character.digit(ch, 16);
    }

    //----------------------------------------------------------------------------------------------

    @Override
    public List<TargetingCondition> getSourceFilters() {
        // Source filters come from the segment rule and target filters from the rollout, as
        // whatever lists those objects return.
        return segment.getConditions();
    }

    //----------------------------------------------------------------------------------------------

    @Override
    public List<TargetingCondition> getTargetFilters() {
        return rollout.getConditions();
    }

    //----------------------------------------------------------------------------------------------

    @Override
    public boolean matches(RuleVisitor visitor) {
        // Double dispatch: the visitor's overload for Targeting decides the match, and this method
        // only returns its answer.
        return visitor.visit(this);
    }

    //----------------------------------------------------------------------------------------------

    @Override
    public List<TreeNode> getChildren() {
        // Copies the overrides into a new list typed as TreeNode, because a List<OverrideRule>
        // cannot be returned as a List<TreeNode>; the copy is read-only.
        return Collections.<TreeNode>unmodifiableList(new ArrayList<TreeNode>(overrides));
    }

    //----------------------------------------------------------------------------------------------

    // Decodes an encoded string constant
    private static String decode(String encoded) {
        // Same index-mod-5 XOR pass as StatusLine's but with different keys, so each class's
        // constants decode only with that class's own decoder.
        char[] chars = encoded.toCharArray();

        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 51;
                    break;
                case 1:
                    key = 25;
                    break;
                case 2:
                    key = 115;
                    break;
                case 3:
                    key = 103;
                    break;
                default:
                    key = 107;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }

        return new String(chars).intern();
    }
}
