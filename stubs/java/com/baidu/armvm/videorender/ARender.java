/*
 * Stand-in for the SDK's video renderer (stubs/java): a renderer of TcpVideoRender. It draws no
 * video.
 */
package com.baidu.armvm.videorender;

public abstract class ARender {
}
