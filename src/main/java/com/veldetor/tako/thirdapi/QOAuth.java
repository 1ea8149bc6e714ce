package com.veldetor.tako.thirdapi;

/**
 * QRequestAPI的认证参数。
 */
public class QOAuth {
}
