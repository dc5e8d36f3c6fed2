/*
 * Stand-in for Umeng social's entity (com.umeng.socialize.bean.SocializeEntity), which is not
 * served: the service hands one to the post and sign-out listeners, which do not read it.
 */
package com.umeng.socialize.bean;

public class SocializeEntity {
}
