/*
 * Stand-in for the IronSource ad SDK's load error, which MyAds receives but does not read.
 */
package com.ironsource.mediationsdk.logger;

public class IronSourceError {
}
