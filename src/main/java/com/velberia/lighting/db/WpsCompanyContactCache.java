/*
 * Caches one company's department tree, fetched once from the account service with the latest
 * user's token, and answers browse and search queries from it. init must come first: it stores the
 * context, service and thread pool that every other method uses, then starts the fetch. Once the
 * answer arrives, processDepList stamps each department with its parent id. The query methods then
 * walk the tree depth-first, turning departments and members into ContactInfo rows. Asynchronous
 * queries run on a cached thread pool and report through GetInfoCallBack on that pool thread,
 * while the synchronous variants run on the caller's thread.
 */
package com.velberia.lighting.db;

import android.content.Context;
import android.text.TextUtils;

import com.velberia.lighting.model.login.Result;
import com.velberia.lighting.preferences.MailPrefs;
import com.velberia.lighting.sync.WpsAccountService;
import com.velberia.lighting.sync.WpsCompanyInfo;
import com.velberia.lighting.sync.WpsCompanyUserInfo;
import com.velberia.lighting.sync.WpsDepInfo;
import com.velberia.lighting.utils.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class WpsCompanyContactCache {
    private static WpsCompanyContactCache mInstance;
    /**
     * Only the first non-null context passed to init is kept; later ones are ignored.
     */
    private Context mContext;
    /**
     * Becomes true after the first answer with a non-null body, whether or not its code is 0. A
     * null body or a transport failure leaves it false, so the next call to getWpsCompanyInfo
     * fetches again.
     */
    private boolean initialized = false;
    /**
     * Set only when the service returns code 0 with data. It is assigned on the thread that
     * delivers the service callback and read by the query methods through departments().
     */
    private WpsCompanyInfo mCompanyInfo;
    private static WpsAccountService service;


    private WpsCompanyContactCache() {
    }

    public synchronized static WpsCompanyContactCache getInstance() {
        if (mInstance == null) {
            mInstance = new WpsCompanyContactCache();
        }
        return mInstance;
    }

    /**
     * Created once by init; the asynchronous query methods submit to it, so they throw if init has
     * not run.
     */
    private ExecutorService executorService;


    /**
     * Each assignment happens only while its field is still null, so repeated calls keep the first
     * context, service and pool. A new fetch starts only while initialized is false.
     */
    public void init(Context context) {
        if (mContext == null) {
            mContext = context;
        }
        if (service == null) {
            service = WpsAccountService.getInstance(context);
        }
        if (executorService == null) {
            executorService = Executors.newCachedThreadPool();
        }
        if (!initialized) {
            getWpsCompanyInfo(null);
        }
    }

    /**
     * Null until a successful fetch has stored the company.
     */
    public String getCompanyName() {
        return mCompanyInfo != null ? mCompanyInfo.name : null;
    }

    /**
     * Fetches the company once and caches it, then answers from the cache. Depending on the
     * branch, callBack gets onSuccess with the company, onSuccess with null (an earlier answer set
     * initialized without data), onFailure (no stored user or token, or a null body), or nothing
     * (transport failure or a non-zero code).
     */
    public void getWpsCompanyInfo(final GetInfoCallBack<WpsCompanyInfo> callBack) {
        if (mCompanyInfo == null && !initialized) {
            // The user is looked up by the server id MailPrefs recorded for the most recent login.
            User wpsmUser = User.restoreContentWithServerId(mContext,
                    MailPrefs.get(mContext).getLatestUserServerID());
            if (wpsmUser != null && !TextUtils.isEmpty(wpsmUser.mToken)) {
                Map<String, Object> params = new HashMap<>();
                params.put("token", wpsmUser.mToken);
                // Adds the shared request parameters to the same map that already holds the token.
                CommonUtil.buildHttpCommonParameters(mContext, params);
                service.getCompanyInfo(params, new Callback<Result<WpsCompanyInfo>>() {
                    @Override
                    public void success(Result<WpsCompanyInfo> wpsCompanyInfoResult, Response response) {
                        // Returning here leaves initialized false, so a later call tries the
                        // request again.
                        if (wpsCompanyInfoResult == null) {
                            if (callBack != null) {
                                callBack.onFailure("callback result is null");
                            }
                            return;
                        }
                        WpsCompanyInfo info = wpsCompanyInfoResult.getData();
                        if (wpsCompanyInfoResult.getCode() == 0 && info != null) {
                            mCompanyInfo = info;
                            List<WpsDepInfo> tempInfo = new ArrayList<>();
                            // Walks the whole tree to set parent ids; top-level departments get 0.
                            processDepList(info.departments, 0, tempInfo);
                            if (callBack != null) {
                                callBack.onSuccess(mCompanyInfo);
                            }
                        }
                        //Initialized time only ,because it would not get company info any more from network
                        initialized = true;
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // Only logged: callBack is not told, and initialized stays false so the
                        // next call retries.
                        error.printStackTrace();
                    }
                });
            } else {
                if (callBack != null) {
                    callBack.onFailure("current user is null");
                }
            }
        } else {
            // Reached when data is cached, or when an earlier answer set initialized without data,
            // in which case mCompanyInfo is null.
            if (callBack != null) {
                callBack.onSuccess(mCompanyInfo);
            }
        }
    }


    /**
     * Recursively sets each department's parentId to the numeric id of the department that
     * contains it. Example: top-level department "12" gets 0, and its child "34" gets 12. Every
     * department id must parse as a long, or Long.valueOf throws.
     */
    private void processDepList(List<WpsDepInfo> list, long parentId, List<WpsDepInfo> tempList) {
        if (list == null || list.size() == 0) {
            return;
        }
        for (WpsDepInfo info : list) {
            info.setParentId(parentId);
            processDepList(info.subDepInfo, Long.valueOf(info.id), tempList);
        }
    }

    /**
     * Lists the children of one department on the pool thread. parentId 0 gives the top-level
     * departments; any other id gives the matching department's sub departments followed by its
     * members. An empty result goes to onFailure("find nothing") rather than to onSuccess with an
     * empty list.
     */
    public void getDepInfoByParentId(final long parentId, final GetInfoCallBack<List<ContactInfo>> callBack) {
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                List<ContactInfo> list = new ArrayList<>();
                getDepInfoByParentIdInner(parentId, departments(), list);
                if (callBack != null && list.size() > 0) {
                    callBack.onSuccess(list);
                } else if (callBack != null) {
                    callBack.onFailure("find nothing");
                }
            }
        });
    }

    /**
     * Matches departments by comparing their id with String.valueOf(parentId), ignoring case.
     * Departments that do not match are searched recursively, but a matching department's own
     * subtree is not searched further. The loop does not stop at a match, so every department with
     * that id adds entries. Example: parentId 12 finds department "12" anywhere in the tree and
     * adds its direct sub departments as TYPE_WPS_DEPARTMENT rows, then its members as
     * TYPE_WPS_COMPANY_USER rows.
     */
    private boolean getDepInfoByParentIdInner(long parentId, List<WpsDepInfo> departmentList, List<ContactInfo> list) {
        boolean result = false;
        if (parentId == 0) {
            for (WpsDepInfo info : departmentList) {
                ContactInfo contact = new ContactInfo();
                contact.type = ContactInfo.TYPE_WPS_DEPARTMENT;
                contact.mName = info.name;
                contact.mServerId = info.id;
                list.add(contact);
            }
            result = true;
        } else {
            for (WpsDepInfo info : departmentList) {
                if (info.id.equalsIgnoreCase(String.valueOf(parentId))) {
                    if (info.subDepInfo != null && info.subDepInfo.size() > 0) {
                        for (WpsDepInfo departmentInfo : info.subDepInfo) {
                            ContactInfo contact = new ContactInfo();
                            contact.type = ContactInfo.TYPE_WPS_DEPARTMENT;
                            contact.mName = departmentInfo.name;
                            contact.mServerId = departmentInfo.id;
                            list.add(contact);
                        }
                    }
                    if (info.members != null && info.members.size() > 0) {
                        for (WpsCompanyUserInfo userInfo : info.members) {
                            ContactInfo mContact = new ContactInfo();
                            mContact.type = ContactInfo.TYPE_WPS_COMPANY_USER;
                            mContact.mName = userInfo.nickname;
                            mContact.mServerId = String.valueOf(userInfo.userId);
                            mContact.mWpsId = String.valueOf(userInfo.wpsId);
                            mContact.mAvatar = userInfo.avatar;
                            mContact.mDepName = userInfo.departmentName;
                            list.add(mContact);
                        }
                    }
                } else {
                    if (info.subDepInfo != null && info.subDepInfo.size() > 0) {
                        if (getDepInfoByParentIdInner(parentId, info.subDepInfo, list)) {
                            result = true;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Searches the whole tree on the pool thread and always ends in onSuccess, with an empty list
     * when nothing matched.
     */
    public void fuzzyQuery(final String queryStr, final GetInfoCallBack<List<ContactInfo>> callBack) {
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                List<ContactInfo> results = new ArrayList<>();
                fuzzyQueryInner(results, queryStr, departments());
                if (callBack != null) {
                    callBack.onSuccess(results);
                }
            }
        });
    }

    /**
     * The top-level departments, or none while the company is not loaded (before the first
     * answer, or after a failed one).
     */
    private List<WpsDepInfo> departments() {
        // Read once into a local so the check and the return see the same object, even if the
        // fetch callback assigns the field in between.
        WpsCompanyInfo info = mCompanyInfo;
        return info != null ? info.departments : new ArrayList<WpsDepInfo>();
    }

    /**
     * Same search as fuzzyQuery, but it runs on the caller's thread and returns the list directly.
     */
    public List<ContactInfo> fuzzyQuerySynchronized(String queryStr) {
        List<ContactInfo> results = new ArrayList<>();
        fuzzyQueryInner(results, queryStr, departments());
        return results;
    }


    /**
     * Depth-first, case-sensitive substring search. For each department it adds the department if
     * its name contains queryStr, then its matching members, then the results from its sub
     * departments. Example: "Sal" matches department "Sales" and member "Sally" but not "sales".
     * An empty queryStr matches every department and member with a non-empty name, and a user
     * listed in two departments appears twice.
     */
    private void fuzzyQueryInner(List<ContactInfo> results, String queryStr, List<WpsDepInfo> depInfoList) {
        for (WpsDepInfo info : depInfoList) {
            if (!TextUtils.isEmpty(info.name) && info.name.contains(queryStr)) {
                ContactInfo contact = new ContactInfo();
                contact.type = ContactInfo.TYPE_WPS_DEPARTMENT;
                contact.mName = info.name;
                contact.mServerId = info.id;
                results.add(contact);
            }
            if (info.members != null && info.members.size() > 0) {
                fuzzyQueryUser(info.members, results, queryStr);
            }
            if (info.subDepInfo != null && info.subDepInfo.size() > 0) {
                fuzzyQueryInner(results, queryStr, info.subDepInfo);
            }
        }
    }


    /**
     * Same rule for members, applied to nickname.
     */
    private void fuzzyQueryUser(List<WpsCompanyUserInfo> list, List<ContactInfo> result, String queryStr) {
        for (WpsCompanyUserInfo info : list) {
            if (!TextUtils.isEmpty(info.nickname) && info.nickname.contains(queryStr)) {
                ContactInfo contact = new ContactInfo();
                contact.type = ContactInfo.TYPE_WPS_COMPANY_USER;
                contact.mName = info.nickname;
                contact.mServerId = String.valueOf(info.userId);
                contact.mAvatar = info.avatar;
                contact.mWpsId = String.valueOf(info.wpsId);
                contact.mDepName = info.departmentName;
                result.add(contact);
            }
        }
    }


    public void findUserByWpsId(final String id, final GetInfoCallBack<WpsCompanyUserInfo> callBack) {
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(id)) {
                    callBack.onFailure("id is null");
                    return;
                }

            }
        });
    }

    /**
     * Returns the first member whose wpsId equals id ignoring case, in depth-first order; within
     * each department its members are checked before its sub departments. Returns null when the
     * company is not loaded or no member matches. A null id also gives null, since
     * equalsIgnoreCase(null) is false.
     */
    public WpsCompanyUserInfo findUserByWpsId(String id) {
        WpsCompanyUserInfo result = null;
        for (WpsDepInfo depInfo : departments()) {
            if (depInfo.members != null && depInfo.members.size() > 0) {
                result = findUserByWpsUserInner(id, depInfo.members);
                if (result != null) {
                    return result;
                }
            }
            if (depInfo.subDepInfo != null && depInfo.subDepInfo.size() > 0) {
                result = findUserByWpsIdDepInner(id, depInfo.subDepInfo);
                if (result != null) {
                    break;
                }
            }
        }
        return result;
    }


    /**
     * Same walk as findUserByWpsId, applied to one level of sub departments and recursing further
     * down.
     */
    private WpsCompanyUserInfo findUserByWpsIdDepInner(String id, List<WpsDepInfo> departments) {
        WpsCompanyUserInfo result = null;
        for (WpsDepInfo depInfo : departments) {
            if (depInfo.members != null && depInfo.members.size() > 0) {
                result = findUserByWpsUserInner(id, depInfo.members);
                if (result != null) {
                    return result;
                }
            }
            if (depInfo.subDepInfo != null && depInfo.subDepInfo.size() > 0) {
                result = findUserByWpsIdDepInner(id, depInfo.subDepInfo);
                if (result != null) {
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Skips null members and members with an empty wpsId, and stops at the first match.
     */
    private WpsCompanyUserInfo findUserByWpsUserInner(String id, List<WpsCompanyUserInfo> users) {
        WpsCompanyUserInfo result = null;
        for (WpsCompanyUserInfo info : users) {
            if (info != null && !TextUtils.isEmpty(info.wpsId) && info.wpsId.equalsIgnoreCase(id)) {
                result = info;
                break;
            }
        }
        return result;
    }


    /**
     * Results arrive on whichever thread finished the work: a pool thread for the query methods,
     * the service callback thread for a fetch, or the caller's thread when getWpsCompanyInfo
     * answers at once.
     */
    public interface GetInfoCallBack<T> {
        void onSuccess(T result);

        void onFailure(String message);
    }
}
