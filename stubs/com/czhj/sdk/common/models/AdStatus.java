// Stand-in for the maker's common library (com.czhj): the state of an ad in its controller.
package com.czhj.sdk.common.models;

public enum AdStatus {
    AdStatusNone,
    AdStatusLoading,
    AdStatusReady,
    AdStatusPlaying,
    AdStatusClose
}
