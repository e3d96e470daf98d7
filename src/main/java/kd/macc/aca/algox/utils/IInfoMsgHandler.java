package kd.macc.aca.algox.utils;

/**
 * 调试/提示信息的接收者；实现类需可序列化，以便传入 algox 函数
 */
public interface IInfoMsgHandler {

    void dealInfoMsg(String infoMsg);
}
