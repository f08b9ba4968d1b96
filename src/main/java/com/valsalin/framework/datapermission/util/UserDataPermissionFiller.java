/*
 * Groups a flat list of UserDataPermissionVO rows into lists keyed by data permission code, with
 * one map per flag, either for a user's full permissions or for sensitive columns. A row is added
 * to every map whose flag is Boolean.TRUE, so a single row can appear in the read, write and
 * exclude maps at once. A null flag counts as false.
 */
package com.valsalin.framework.datapermission.util;

import com.valsalin.framework.datapermission.model.UserDataPermission;
import com.valsalin.framework.datapermission.model.UserSensitiveColumn;
import com.valsalin.framework.datapermission.vo.UserDataPermissionVO;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Component;

@Slf4j
@Data
@Component
public class UserDataPermissionFiller {


    /**
     * 填充 权限
     *
     * @param userDataPermissionVOList 单条 查询权限
     * @return 全查询权限
     */
    public UserDataPermission fillUserDataPermission(List<UserDataPermissionVO> userDataPermissionVOList) {
        UserDataPermission userDataPermission = new UserDataPermission();
        userDataPermissionVOList.forEach(vo -> {
            if (Boolean.TRUE.equals(vo.getIsRead())) {
                userDataPermission.getReadDataPermissionMap().computeIfAbsent(vo.getDataPermissionCode(), v -> new ArrayList<>()).add(vo.getSourceDataId());
                // The source data codes are wrapped in single quotes; for example, code ABC
                // becomes 'ABC', and a null code becomes 'null'.
                userDataPermission.getReadCodeDataPermissionMap().computeIfAbsent(vo.getDataPermissionCode(), v -> new ArrayList<>()).add("'" + vo.getSourceDataCode() + "'");
            }
            if (Boolean.TRUE.equals(vo.getIsWrite())) {
                userDataPermission.getWriteDataPermissionMap().computeIfAbsent(vo.getDataPermissionCode(), v -> new ArrayList<>()).add(vo.getSourceDataId());
            }
            if (Boolean.TRUE.equals(vo.getIsReadExclude())) {
                userDataPermission.getReadExcludePermissionmap().computeIfAbsent(vo.getDataPermissionCode(), v -> new ArrayList<>()).add(vo.getSourceDataId());
            }
        });
        return userDataPermission;
    }

    /**
     * 敏感信息字段填充
     */
    public UserSensitiveColumn fillUserSensitiveDataPermission(List<UserDataPermissionVO> userDataPermissionVOList) {
        UserSensitiveColumn userSensitiveColumn = new UserSensitiveColumn();
        userDataPermissionVOList.forEach(vo -> {
            if (Boolean.TRUE.equals(vo.getIsRead())) {
                userSensitiveColumn.getReadDataPermissionMap().computeIfAbsent(vo.getDataPermissionCode(), v -> new ArrayList<>()).add(vo.getSourceDataId());
            }
            if (Boolean.TRUE.equals(vo.getIsReadExclude())) {
                userSensitiveColumn.getReadExcludePermissionmap().computeIfAbsent(vo.getDataPermissionCode(), v -> new ArrayList<>()).add(vo.getSourceDataId());
            }
        });
        return userSensitiveColumn;
    }
}
