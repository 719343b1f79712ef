// Stand-in for Glide's Transition: a type only.
package com.bumptech.glide.request.transition;

public interface Transition<R> {
}
