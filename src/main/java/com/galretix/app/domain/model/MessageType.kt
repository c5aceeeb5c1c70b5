package com.galretix.app.domain.model

/**
 * 消息类型枚举
 */
enum class MessageType {
    /** 发送的消息 */
    Sent,
    /** 接收的消息 */
    Received,
    /** 系统事件 */
    System,
    /** 原始数据 */
    Raw
}
