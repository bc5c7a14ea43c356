/*
 * A mutable record of one download, holding its tag, its remote and local locations, its status,
 * its total and downloaded sizes and an error message. It is built through create and printed
 * field by field by toString.
 */
package com.quarero.carnet.lottery.utils.download;

public class DownloadItem
{
    public String tag;// 标识
    public STATUS status; //下载状态
    public String remote;// 远程视频url
    public String local;// 本地视频path
    public long size;// 视频size
    public long current;// 已下载size
    public String msg;// 下载错误信息

    public enum STATUS
    {
        REMOTE, PENDING, DOWNLOADING, ERROR, LOCAL
    }


    /**
     * Sets only tag, remote, local and status. The size and current fields start at 0 and msg at
     * null until a caller fills them in.
     */
    public static DownloadItem create(String tag, String remote, String local, STATUS status)
    {
        DownloadItem item = new DownloadItem();
        item.tag = tag;
        item.remote = remote;
        item.local = local;
        item.status = status;
        return item;
    }


    @Override
    public String toString()
    {
        return "DownloadItem{" +
                "tag='" + tag + '\'' +
                ", status=" + status +
                ", remote='" + remote + '\'' +
                ", local='" + local + '\'' +
                ", size=" + size +
                ", current=" + current +
                ", msg='" + msg + '\'' +
                '}';
    }
}
