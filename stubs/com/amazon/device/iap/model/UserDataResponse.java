// Stand-in for the Amazon in-app purchasing SDK (it needs the Amazon store app, not to be had here).
package com.amazon.device.iap.model;

/**
 * Carries no user data here, unlike the SDK's.
 */
public class UserDataResponse {
}
