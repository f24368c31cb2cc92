package com.baidu.armvm.state;

/**
 * The session's play state object that CommonStates hands out.
 */
public class PlayState {
}
