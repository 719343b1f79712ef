/*
 * Has no members, and the private constructor prevents instances.
 */
package com.draretra.jp_tokenizer;

public final class ResourceIds {
    private ResourceIds(){

    }
}
