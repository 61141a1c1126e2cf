// Stand-in for the survey polling SDK: the respondent's profile (the app passes none).
package com.cvent.pollingsdk.init;

public class UserProfile {
}
