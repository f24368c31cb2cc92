package com.baidu.armvm.tracking;

/**
 * A section of the tracking payload; toString gives its JSON.
 */
public interface IStatisticalInfo {
}
