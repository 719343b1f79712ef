package pushutil;

/**
 * The push vendors as Dart names them (the keys of "onToken" and the "type" of "onLaunch").
 */
public enum PushType {
    FCM, XiaoMi, Huawei, Oppo, ViVo
}
