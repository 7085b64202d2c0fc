/*
 * Parses a named tag made of rules, where each rule holds single integer values and two-element
 * [low, high] ranges. Rule.fromJson collects these and tracks the lowest and highest bound it
 * sees. Tag.fromJson parses each rule, keeps its name at the same index, and folds the rules'
 * bounds into tag-wide minimum and maximum values.
 */
package com.elderix.sdk.model;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class Tag {
    private String name = null;

    private String[] ruleNames = null;
    private Rule[] rules = null;

    /**
     * Both start at the opposite extreme, so the first value seen replaces them. With no values
     * they stay MAX_VALUE and MIN_VALUE.
     */
    private int minValue = Integer.MAX_VALUE;
    private int maxValue = Integer.MIN_VALUE;

    public static class Rule {
        private String name = null;

        private Set<Integer> values = null;
        /**
         * Integer[] uses identity equality, so two equal ranges are both kept as separate entries.
         */
        private Set<Integer[]> ranges = null;

        private int minValue = Integer.MAX_VALUE;
        private int maxValue = Integer.MIN_VALUE;

        public static Rule fromJson(JSONObject json) {
            if (json == null) {
                return null;
            }

            String name = null;
            Set<Integer> values = null;
            Set<Integer[]> ranges = null;

            int minValue = Integer.MAX_VALUE;
            int maxValue = Integer.MIN_VALUE;

            try {
                name = json.optString("name");
                
                JSONArray array = json.optJSONArray("values");
                // optString gives an empty string when "name" is missing, so a rule without a name
                // or without a values array is rejected.
                if (name.length() == 0 || array == null) {
                    return null;
                }

                values = new HashSet<Integer>();
                ranges = new HashSet<Integer[]>();

                for (int i = 0; i < array.length(); i++) {
                    JSONArray range = array.optJSONArray(i);
                    
                    if (range == null) {
                        // single value
                        int value = array.optInt(i);
                        values.add(value);

                        if (value < minValue) {
                            minValue = value;
                        }
                        
                        if (value > maxValue) {
                            maxValue = value;
                        }
                    } else if (range.length() == 2) {
                        // range value
                        Integer[] bounds = new Integer[] { range.getInt(0), range.getInt(1) };
                        // Only the low bound feeds minValue and only the high bound feeds
                        // maxValue. E.g. values [3, [10, 20], 7] give values {3, 7}, one range,
                        // min 3 and max 20. Arrays of any other length are ignored.
                        ranges.add(bounds);

                        if (bounds[0] < minValue) {
                            minValue = bounds[0];
                        }

                        if (bounds[1] > maxValue) {
                            maxValue = bounds[1];
                        }
                    }
                }
            } catch (Exception exception) {
                return null;
            }

            return new Rule(name, values, ranges, minValue, maxValue);
        }

        public Rule(String name, Set<Integer> values, Set<Integer[]> ranges,
                int minValue, int maxValue) {
            this.name = name;
            this.values = values;
            this.ranges = ranges;
            this.minValue = minValue;
            this.maxValue = maxValue;
        }

        public int getMinValue() {
            return minValue;
        }

        public int getMaxValue() {
            return maxValue;
        }

        public String getName() {
            return this.name;
        }

        public Set<Integer> getValues() {
            return this.values;
        }
    }

    public static Tag fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }

        String tagName = null;
        String[] ruleNames = null;
        Rule[] rules = null;
        Tag tag = null;
        
        int minValue = Integer.MAX_VALUE;
        int maxValue = Integer.MIN_VALUE;
        
        try {
            tagName = json.optString("name");
            JSONArray array = json.optJSONArray("rules");
            
            if (array != null) {
                rules = new Rule[array.length()];
                ruleNames = new String[array.length()];

                // A rule that fails leaves null at index i in both arrays, so names and rules stay
                // aligned by index.
                for (int i = 0; i < rules.length; i++) {
                    Rule rule = Rule.fromJson(array.optJSONObject(i));
                    if (rule == null) {
                        continue;
                    }

                    ruleNames[i] = rule.getName();
                    rules[i] = rule;

                    if (minValue > rule.getMinValue()) {
                        minValue = rule.getMinValue();
                    }

                    if (maxValue < rule.getMaxValue()) {
                        maxValue = rule.getMaxValue();
                    }
                }
            }

            // A tag needs a non-empty name and a rules array. An empty rules array still yields a
            // tag, with no rules and the extreme starting bounds.
            if (tagName.length() > 0 && rules != null) {
                tag = new Tag(tagName, ruleNames, rules, minValue, maxValue);
            }
        } catch (Exception exception) {
            // do nothing
        }

        return tag;
    }

    public Tag(String name, String[] ruleNames, Rule[] rules, int minValue, int maxValue) {
        this.name = name;
        this.ruleNames = ruleNames;
        this.rules = rules;

        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    public String getName() {
        return this.name;
    }

    /**
     * Rules that failed to parse are null entries.
     */
    public Rule[] getRules() {
        return this.rules;
    }
}
