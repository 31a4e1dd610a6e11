/*
 * Fetches an update descriptor over HTTP and turns it into a key/value map for UpdateManager.
 * checkAPP stores the caller's flag and starts UpdateVersion only when the URL is neither null nor
 * empty. doInBackground calls getXMLHashMap off the main thread; that method opens a GET
 * connection and hands the response body to ParseXmlService. onPostExecute then builds an
 * UpdateManager on the main thread with the result, which is null if any step threw. The infoFlag
 * field carries the flag from checkAPP to onPostExecute, so a later call overwrites it for a task
 * that is still running.
 */
package com.cn.zenvalio.boneapp.utils;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class UpdateApk {
    private Context context;
    private String updateUrl;

    /**
     * Set by checkAPP and read in onPostExecute, which passes it to UpdateManager.checkUpdate.
     */
    private boolean infoFlag;

    public UpdateApk(Context context, String updateUrl) {
        this.context = context;
        this.updateUrl = updateUrl;
    }

    public void checkAPP(boolean infoFlag) {
        this.infoFlag = infoFlag;
        UpdateVersion version = new UpdateVersion();
        if (updateUrl != null && !"".equals(updateUrl)) {
            // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of
            // queueing behind them on the serial default executor; with an empty URL nothing
            // starts and no dialog appears.
            version.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, updateUrl);
        }
    }

    class UpdateVersion extends AsyncTask<String, Void, HashMap<String, String>> {
        @Override
        protected HashMap<String, String> doInBackground(String... params) {
            // params[0] is the URL given to checkAPP; the returned map may be null.
            return getXMLHashMap(params[0]);
        }

        @Override
        protected void onPostExecute(HashMap<String, String> stringStringHashMap) {
            super.onPostExecute(stringStringHashMap);
            // Runs on the main thread, so UpdateManager's Handler and dialogs are created there; a
            // null map makes its isUpdate return false.
            UpdateManager manager = new UpdateManager(context, stringStringHashMap);
            manager.checkUpdate(infoFlag);
        }
    }

    private HashMap<String, String> getXMLHashMap(String urlPath) {
        try {
            URL url = new URL(urlPath);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // 30-second read timeout; no connect timeout is set, so the platform default applies.
            conn.setReadTimeout(30000);
            conn.setUseCaches(false);
            conn.setRequestMethod("GET");
            InputStream inputStream = conn.getInputStream();
            ParseXmlService service = new ParseXmlService();
            return service.parseXml(inputStream);

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only after an exception, so callers get null rather than an empty map.
        return null;
    }

    public class ParseXmlService {
        // 解析更新信息XML，取第一个android节点下的字段
        public HashMap<String, String> parseXml(InputStream inStream) throws Exception {
            // Keys absent from the XML stay absent from the map, unknown child tags are ignored,
            // and a later duplicate tag overwrites an earlier one.
            HashMap<String, String> hashMap = new HashMap<>();
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // 禁止DOCTYPE，防止外部实体注入；不支持该特性的解析器忽略
            try {
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException ignored) {
            }
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.parse(inStream);

            Element root = document.getDocumentElement();
            NodeList childNodes = root.getChildNodes();
            for (int j = 0; j < childNodes.getLength(); j++) {
                Node childNode = childNodes.item(j);
                if (childNode.getNodeType() == Node.ELEMENT_NODE) {
                    Element childElement = (Element) childNode;
                    if ("android".equals(childElement.getNodeName())) {
                        NodeList childChildNodes = childElement.getChildNodes();
                        for (int k = 0; k < childChildNodes.getLength(); k++) {
                            Node childChildNode = childChildNodes.item(k);
                            if (childChildNode instanceof Element) {
                                Element childChildElement = (Element) childChildNode;
                                if ("name".equals(childChildElement.getNodeName())) {
                                    // getFirstChild().getNodeValue() reads only the first child
                                    // node, so an empty name, number, url or size element gives a
                                    // null first child and a NullPointerException; getXMLHashMap
                                    // catches it and returns null for the whole map.
                                    hashMap.put("name", childChildElement.getFirstChild().getNodeValue());
                                } else if ("number".equals(childChildElement.getNodeName())) {
                                    hashMap.put("number", childChildElement.getFirstChild().getNodeValue());
                                } else if ("url".equals(childChildElement.getNodeName())) {
                                    hashMap.put("url", childChildElement.getFirstChild().getNodeValue());
                                } else if ("update".equals(childChildElement.getNodeName())) {
                                    // update and web may be empty; their text is then ""
                                    hashMap.put("update", childChildElement.getTextContent());
                                } else if ("size".equals(childChildElement.getNodeName())) {
                                    hashMap.put("size", childChildElement.getFirstChild().getNodeValue());
                                } else if ("web".equals(childChildElement.getNodeName())) {
                                    hashMap.put("web", childChildElement.getTextContent());
                                }
                            }
                        }
                        // Stops at the first android element, so any later android siblings are
                        // ignored.
                        break;
                    }
                }
            }
            return hashMap;
        }
    }
}
