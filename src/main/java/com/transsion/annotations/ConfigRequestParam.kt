package com.transsion.annotations

/**
 * 标记一个请求参数字段，其String常量值由ConfigRequestProcessor收集
 */
@Target(AnnotationTarget.FIELD)
annotation class ConfigRequestParam
