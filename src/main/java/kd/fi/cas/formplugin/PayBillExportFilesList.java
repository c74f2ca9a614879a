/*
 * Exports selected payment bills as bank files in two steps. Clicking exportfiles opens a list of
 * enabled cas_paybill export templates with a close callback. When that list returns a template,
 * closedCallBack gathers the selected bill ids and asks the tmc/fbp service for the export data as
 * JSON. It reorders the returned body rows to match the selection, then writes a txt or xlsx
 * temporary file that the view downloads. It ends with an application log entry counting total,
 * successful and failed rows.
 */
package kd.fi.cas.formplugin;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.fi.cas.business.ebank.EBankFileCreateAPI;
import kd.fi.cas.business.ebank.impl.EBankExcelFileCreateImpl;
import kd.fi.cas.business.ebank.impl.EBankTxTFileCreateImpl;
import kd.fi.cas.consts.ExportDetail;
import kd.fi.cas.consts.ExportHeader;
import kd.fi.cas.consts.FetchDataReponse;
import kd.fi.cas.consts.FetchDataRequest;
import kd.fi.cas.helper.AppLogHelper;
import kd.fi.cas.util.EmptyUtil;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * description: 付款单网银导出
 */
public class PayBillExportFilesList extends AbstractListPlugin {
    private final static int maxLength = 50;
    private static Log logger = LogFactory.getLog(PayBillExportFilesList.class);


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // 导出按钮
        switch (key.toLowerCase(Locale.ENGLISH)) {
            case "exportfiles":
                // 导出网银文件,选择模板
                exportFiles();
                break;
            default:

        }
    }

    private void exportFiles() {
        BillList billList = this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // With nothing selected, the method returns silently and no template list opens.
        if (selectedRows == null || selectedRows.size() <= 0) {
            return;
        }
        ListShowParameter showParameter = ShowFormHelper.createShowListForm("fbd_export_template", false);
        // 列表数据过滤设置,业务对象
        List<QFilter> filters = showParameter.getListFilterParameter().getQFilters();
        // Limits the template list to templates whose business object is cas_paybill and whose
        // enable field is "1".
        QFilter qf = new QFilter("bizobject.number", "=", "cas_paybill");
        qf.and(new QFilter("enable", "=", "1"));
        // The filter is added only when the parameter already supplies a filter list; if that list
        // is null, the template list opens unfiltered.
        if (null != filters) {
            filters.add(qf);
        }
        // The action id "exportfiles" is what closedCallBack matches to continue the export after
        // the template list closes.
        CloseCallBack callBack = new CloseCallBack(this, "exportfiles");
        showParameter.setCloseCallBack(callBack);
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        BillList billList = this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // The selection is read again at callback time, so the ids come from whatever is ticked in
        // the list when the template dialog closes.
        Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
        // 导出网银文件，选择模板返回
        if (StringUtils.equals(closedCallBackEvent.getActionId(), "exportfiles")) {
            // Collecting the primary keys into a set drops duplicate ids; each key is cast to
            // Long.
            Set<Long> idSet = new HashSet<>(primaryKeyValues.length);
            for (Object id : primaryKeyValues) {
                idSet.add((Long) id);
            }
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            // A cancelled or empty template choice ends the export before the service is called.
            if (returnData == null || returnData.size() == 0) {
                return;
            }
            // Only the first returned template is used, even if several were ticked.
            Long templateId = (Long) returnData.getPrimaryKeyValues()[0];
            String formName = "cas_paybill";
//            调用业务服务-获取数据
            FetchDataRequest fetchDataRequest = new FetchDataRequest();
            fetchDataRequest.setBillNo(formName);
            fetchDataRequest.setIdSet(idSet);
            fetchDataRequest.setTemplateId(templateId);
            // The request travels as a JSON string, and the string reply is parsed back into
            // FetchDataReponse.
            String fetchDataResponse = (String) DispatchServiceHelper.invokeBizService("tmc", "fbp",
                    "eBankFetchValueHelper", "exportData", new Object[]{SerializationUtils.toJsonString(fetchDataRequest)});
            FetchDataReponse responseData = SerializationUtils.fromJsonString(fetchDataResponse, FetchDataReponse.class);
            ExportHeader header = responseData.getHeader();
            // This must run before the file is built, so that the file lists rows in the order the
            // user selected them.
            orderBodyBySelectRows(selectedRows, responseData);
            // 根据导出格式进行生成不同的文件内容
            String type = header.getExportType();
            String url = null;
            // The export type must be exactly "txt" or "xls"; the "xls" branch writes an .xlsx
            // file.
            if (type.equals("txt")) {
                EBankFileCreateAPI fileCreate = new EBankTxTFileCreateImpl(this.getView(), "cas_paybill");
                String fileName = fileCreate.getTemporaryFilename("cas_paybill", ".txt");
                try {
//                    对 TXT 报文进行解析
                    InputStream txtFileInStream = fileCreate.createFileContent(responseData);
                    url = fileCreate.writeTemporaryFile(txtFileInStream, fileName);
                } catch (Exception e) {
                    // On failure the file is still produced under the same name, but it holds this
                    // message with the full stack trace instead of bank data.
                    String errMsg = String.format(ResManager.loadKDString("解析响应报文生成 TXT 文件失败：%s。",
                            "InternetBankExport_0", "fi-cas-formplugin", new Object[0]),
                            ExceptionUtils.getStackTrace(e));
                    InputStream txtFileInStream = fileCreate.createFileContent(errMsg);
                    try {
                        url = fileCreate.writeTemporaryFile(txtFileInStream, fileName);
                    } catch (IOException ex) {
                        // Only a failure while writing that error file stops the export, as a
                        // KDBizException with the I/O message.
                        throw new KDBizException(ex.getMessage());
                    }

                }
            } else if (type.equals("xls")) {
                EBankFileCreateAPI fileCreate = new EBankExcelFileCreateImpl(this.getView(), "cas_paybill");
                String fileName = fileCreate.getTemporaryFilename("cas_paybill", ".xlsx");
                try {
//                    对 EXCEL 报文进行解析
                    InputStream excelFileInStream = fileCreate
                            .createFileContent(
                                    responseData
                                    ,
                                    ResManager.loadKDString("付款单网银导出数据", "PayBillExportFilesList_0", "fi-cas-formplugin", new Object[0])
                            );
                    url = fileCreate.writeTemporaryFile(excelFileInStream, fileName);
                } catch (Exception e) {
                    String errMsg = String.format(ResManager.loadKDString("解析响应报文生成EXCEL 文件失败：%s。",
                                    "InternetBankExport_1", "fi-cas-formplugin", new Object[0]),
                            ExceptionUtils.getStackTrace(e));
                    // The error text is written with the same file-creation object as the Excel
                    // branch, into the .xlsx file name.
                    InputStream txtFileInStream = fileCreate.createFileContent(errMsg);
                    try {
                        url = fileCreate.writeTemporaryFile(txtFileInStream, fileName);
                    } catch (IOException ex) {
                        throw new KDBizException(ex.getMessage());
                    }
                }
            }
            this.getView().download(url);
            // 日志记录
            Map<Long, String> failureDatas = responseData.getBody().getFailureDatas();
            // 本次导出共 %s 条，其中成功 %s 条，失败 %s 条。
            MultiLangEnumBridge opDesc = AppLogHelper.buildMultiLangBridge("本次导出共%1$s条，其中成功%2$s条，失败%3$s条。", "PayBillExportFilesList_1", "fi-cas-formplugin");
            // 导出网银文件
            MultiLangEnumBridge opNameBridge = AppLogHelper.buildMultiLangBridge("导出网银文件", "PayBillExportFilesList_2", "fi-cas-formplugin");
            // The total is the number of selected rows and the success count is that total minus
            // the size of the failure map; for example, 10 selected with 2 failures logs 10, 8 and
            // 2.
            AppLogInfo appLogInfo = AppLogHelper.createAppLog("cas_paybill", RequestContext.get().getOrgId(), "exportfiles", opNameBridge, opDesc, new Object[]{selectedRows.size(), selectedRows.size() - failureDatas.size(), failureDatas.size()});
            LogServiceHelper.addLog(appLogInfo);
        }
    }

    /**
     * 根据列表当前页面勾选行顺序重排 body
     */
    private void orderBodyBySelectRows(ListSelectedRowCollection selectedRows, FetchDataReponse responseData) {
        // Leaves the response untouched when the response, its body, the details map or the "body"
        // entry is empty.
        if (EmptyUtil.isEmpty(responseData) || EmptyUtil.isEmpty(responseData.getBody())|| EmptyUtil.isEmpty(responseData.getBody().getDetails()) || EmptyUtil.isEmpty(responseData.getBody().getDetails().get("body"))) {
            return;
        }
        Map<Long, Map<String, ExportDetail>> bodyMap = responseData.getBody().getDetails().get("body");
        // A LinkedHashMap keeps insertion order, which here is the order of the selected rows.
        Map<Long, Map<String, ExportDetail>> orderBodyMap = new LinkedHashMap<>(bodyMap.size());
        // 根据 selectedRows 顺序重新组织 body
        selectedRows.forEach(listSelectedRow -> {
            Long selectId = (Long) listSelectedRow.getPrimaryKeyValue();
            // Selected ids that are missing from the response are skipped, and response rows whose
            // id was not selected are dropped by the rebuild below.
            if (bodyMap.containsKey(selectId)){
                orderBodyMap.put(selectId, bodyMap.get(selectId));
            }
        });
        // Rewrites the map in place, so the response object handed to the file builder sees the
        // new order; for example, selection 3, 1, 2 over body 1, 2, 3 yields 3, 1, 2.
        bodyMap.clear();
        bodyMap.putAll(orderBodyMap);
    }

}
